package com.zensadex.beaconstac.scanner;

import android.bluetooth.le.ScanRecord;
import android.os.Build;
import android.os.ParcelUuid;

import com.zensadex.beaconstac.scanner.utils.MSLogger;

import java.util.Arrays;

/**
 * Class EddyStoneParser parse the scanRecord byte array for the EddyStone type beacons and sets
 * various fields of the Beacon class.
 */
public class EddyStoneParser {

    //Service 16 bit UUID declared here for the eddystone beacon
    private ParcelUuid SERVICE_UUID = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    private static final int MAX_VOLT = 3000;
    private static final int MIN_VOLT = 2000;
    static final byte UID_FRAME_TYPE = 0x00;
    static final byte URL_FRAME_TYPE = 0x10;
    static final byte TLM_FRAME_TYPE = 0x20;
    static final int MIN_EXPECTED_TX_POWER = -100;
    static final int MAX_EXPECTED_TX_POWER = 20;

    private Beacon mBeacon;

    public EddyStoneParser(Beacon beacon) {
        mBeacon = beacon;
    }

    /**
     * This method is used to identify whether the beacon the eddystone beacon or not
     *
     * @param scannedRawData Scan data received from LeScanCallback
     * @return true if it is an eddy stone type else return false.
     */
    public static boolean isEddyStone(byte[] scannedRawData) {
        byte[] TEST_SERVICE_16_BIT_UUID_BYTES = new byte[] {(byte) 0xaa, (byte) 0xfe};
        int index = indexOfByte(scannedRawData, TEST_SERVICE_16_BIT_UUID_BYTES);
        return index > -1;
    }

    /**
     * This method is called to parse the Eddystone Data field of a scanRecord byte array.
     *
     * @param scannedRawData Scan data received from LeScanCallback
     * @param scanRecord     ScanRecord class returned in ScanResult
     * @return Eddystone type Beacon
     */
    public Beacon setUp(byte[] scannedRawData, ScanRecord scanRecord) {
        getServiceData(scannedRawData, scanRecord);
        return mBeacon;
    }

    /**
     * This method is used to find out the frame type of EddyStone beacon and acordingly call
     * relavant methods to parse the scanRecord byte array.
     *
     * @param scannedRawData Scan data received from ScanResult
     * @param scanRecord     ScanRecord class returned in ScanResult
     */
    private void getServiceData(byte[] scannedRawData, ScanRecord scanRecord) {

        byte[] serviceData = null;
        int serviceDataIndex = 12;
        // On Lollipop and later the service data comes from the parsed ScanRecord. If that returns
        // null, the raw-byte fallback below still runs, so scannedRawData must be non-null on
        // every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            serviceData = scanRecord.getServiceData(SERVICE_UUID);
        } else if (scannedRawData.length < (serviceDataIndex + 1)) {
            mBeacon.setEddystone(false);
            return;
        }
        if (serviceData == null) {
            // The raw record is usually padded with trailing zeros. The service data is taken as
            // running from offset 11 up to the last non-zero byte. For example, a record whose
            // last non-zero byte is at index 29 gives bytes 11 to 29.
            for (int i = scannedRawData.length - 1; i > -1; i--) {
                if (scannedRawData[i] != 0) {
                    serviceDataIndex = i + 1;
                    break;
                }
            }
            // A UID frame keeps its 18 bytes, even when its instance ends in zeros.
            if (scannedRawData.length > 11 && scannedRawData[11] == UID_FRAME_TYPE)
                serviceDataIndex = Math.max(serviceDataIndex, Math.min(scannedRawData.length, 11 + 18));
            // There must be at least one byte after offset 11, or there is no frame type to read.
            if (scannedRawData.length < 11 || serviceDataIndex <= 11) {
                mBeacon.setEddystone(false);
                return;
            }
            serviceData = Arrays.copyOfRange(scannedRawData, 11, serviceDataIndex);
        }

        if (serviceData.length == 0) {
            mBeacon.setEddystone(false);
            return;
        }

        // An unrecognised frame type leaves the beacon unchanged. It is not marked as
        // non-Eddystone.
        switch (serviceData[0]) {
            case UID_FRAME_TYPE:
                setUidData(serviceData);
                break;
            case URL_FRAME_TYPE:
                setURL(serviceData);
                setTxPower(serviceData);
                break;
            case TLM_FRAME_TYPE:
                setTLMData(serviceData);
                break;
        }

    }

    /**
     * This method extracts the battery level voltage, temprature, advertisments since boot and
     * time since boot from the scanRecord byte array.
     *
     * @param serviceData Eddystone Data received from getServiceData() mehtod.
     */
    private void setTLMData(byte[] serviceData) {
        double batteryLevelVoltage = 0;
        double temperature = 0;
        double advsSinceBoot = -1;
        double timeSinceBoot = -1;
        // An unsupported version has another layout, so it is only logged. Each field below is
        // read only if the frame is long enough. Missing fields keep their defaults.
        if (serviceData.length <= 2 || serviceData[1] != (byte) 0x00) {
            MSLogger.error(mBeacon.getDeviceAddress() + ": Invalid TLM version, only 0 is supported");
            return;
        }
        //Battery level in voltage
        if (serviceData.length >= 4) {
            byte[] vBattBytes = {
                    serviceData[2],
                    serviceData[3]
            };
            batteryLevelVoltage = intFromBytes(vBattBytes);
        }
        if (serviceData.length >= 6) {
            byte temp1 = serviceData[4];
            byte temp2 = serviceData[5];
            temperature = from88FixedPoint(temp1, temp2);
        }
        //Advertisement count since boot
        if (serviceData.length >= 10) {
            byte[] advCountBytes = {
                    serviceData[6],
                    serviceData[7],
                    serviceData[8],
                    serviceData[9]
            };
            advsSinceBoot = intFromBytes(advCountBytes);
        }
        //Time since last boot
        if (serviceData.length >= 14) {
            byte[] secCountBytes = {
                    serviceData[10],
                    serviceData[11],
                    serviceData[12],
                    serviceData[13]
            };
            timeSinceBoot = intFromBytes(secCountBytes);
        }
        // The time counter counts tenths of a second, so multiplying by 100 gives milliseconds.
        // For example, 36000 counts become 3,600,000 ms. Divided by 36000 advertisements that is
        // 100 ms each, and 300 is stored. If the advertisement count is 0, the double division
        // yields Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        if (timeSinceBoot > -1 && advsSinceBoot > -1) {
            timeSinceBoot = timeSinceBoot * 100;
            mBeacon.setTransmissionInterval((int) (3 * (timeSinceBoot / advsSinceBoot)));
        }

        double batteryLevelPercentage = batteryLevelInPercent(batteryLevelVoltage);
        mBeacon.setBatteryPercentage((int) batteryLevelPercentage);
        mBeacon.setTemperature((int) temperature);
    }

    /**
     * This methods takes voltage as argument and returns the battery level in percentage.
     *
     * @param voltage It is the battery level voltage
     * @return battery level in percent
     */
    private double batteryLevelInPercent(double voltage) {
        double batteryLevelInPercent;
        // A 2500 mV reading gives 50. Readings at or below MIN_VOLT, such as 0 from a beacon that
        // does not report it, give 0.
        if (voltage >= MAX_VOLT) {
            batteryLevelInPercent = 100;
        } else if (voltage <= MIN_VOLT) {
            batteryLevelInPercent = 0;
        } else {
            voltage = voltage - MIN_VOLT;//2500 - 2000 = 500
            batteryLevelInPercent = (voltage / (MAX_VOLT - MIN_VOLT)) * 100;
        }
        return batteryLevelInPercent;
    }

    /**
     * This method extracts the Proximity data i.e the Tx power from the scanRecord
     *
     * @param serviceData Eddystone Data received from getServiceData() mehtod.
     */
    private void setTxPower(byte[] serviceData) {
        if (serviceData.length < 2) {
            return;
        }
        // The byte is read as signed, so 0xEB gives -21.
        int txPower = (int) serviceData[1];
        mBeacon.setEddyStoneTxPower(txPower);
    }

    /**
     * This method extracts the URL from the scanRecord byte[] provided.
     *
     * @param serviceData Eddystone Data received from getServiceData() mehtod.
     */
    private void setURL(byte[] serviceData) {
        String url = EddyStoneUrlUtils.decodeUrl(serviceData);
        mBeacon.setUrl(url);
    }

    /**
     * This method finds the index of the EddyStone Service UUID in the array.
     *
     * @param outerArray Scan data received from LeScanCallback
     * @param innerArray EddyStone Service 16-bit UUID
     * @return Index of the eddystone Service UUID, or -1 if not found
     */
    private static int indexOfByte(byte[] outerArray, byte[] innerArray) {
        for (int i = 0; i <= outerArray.length - innerArray.length; ++i) {
            boolean found = true;
            for (int j = 0; j < innerArray.length; ++j) {
                if (outerArray[i + j] != innerArray[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This method extracts the beacon ID from the scanRecord of eddystone beacon.
     *
     * @param bytes Eddystone Data received from getServiceData() mehtod.
     */
    protected void setUidData(byte[] bytes) {
        StringBuilder namespaceSB = new StringBuilder();
        StringBuilder instanceSB = new StringBuilder();
        // Byte 1 is skipped. Bytes 2 to 11 form the 10-byte namespace (20 hex chars) and bytes 12
        // to 17 form the 6-byte instance (12 hex chars). Later bytes are ignored.
        for (int i = 2; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            // Pads to two characters so each byte adds exactly two hex digits to the length
            // checked below.
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            if (i <= 11) {
                namespaceSB.append(hex);
            } else if (i <= 17) {
                instanceSB.append(hex);
            }
        }
        String namespace = namespaceSB.toString();
        String instance = instanceSB.toString();
        // Both IDs are set only when complete. A short frame leaves the beacon's previous values
        // in place.
        if ((namespace.length() == 20) && (instance.length() == 12)) {
            mBeacon.setNamespace(namespace);
            mBeacon.setInstance(instance);
        } else {
            MSLogger.log("Invalid UID frame");
        }
    }

    // Converts a signed 8.8 fixed-point value to a double.
    private static double from88FixedPoint(byte byte1, byte byte2) {
        double xDouble = 0;
        double f = byte1;
        if (byte1 < 0)
            f += 256;
        if (f < 128.0) {
            xDouble += f;
        } else {
            xDouble += (f - 256.0);
        }
        double f2 = byte2;
        if (byte2 < 0)
            f2 += 256;
        double secondDouble2 = f2 * 0.00390625;
        xDouble += secondDouble2;
        return xDouble;
    }

    // Reads the bytes as an unsigned big-endian integer.
    private static int intFromBytes(byte[] bytes) {
        int x = 0;
        for (int i = 0; i < bytes.length; i++) {
            int n = (bytes.length - (i + 1));
            int b = bytes[i];
            if (b < 0)
                b += 256;
            x += b * Math.pow(256, n);
        }
        return x;
    }

    static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

}
