package com.zensadex.beaconstac.scanner;

import android.bluetooth.le.ScanRecord;
import android.os.Build;
import android.os.ParcelUuid;

import com.zensadex.beaconstac.scanner.utils.MSLogger;

import java.util.Arrays;

public class EddyStoneParser {
    private Beacon mBeacon;
    static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    private ParcelUuid SERVICE_UUID = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    private static final int MAX_VOLT = 3000;
    private static final int MIN_VOLT = 2000;
    static final byte UID_FRAME_TYPE = 0x00;
    static final byte URL_FRAME_TYPE = 0x10;
    static final byte TLM_FRAME_TYPE = 0x20;
    static final int MIN_EXPECTED_TX_POWER = -100;
    static final int MAX_EXPECTED_TX_POWER = 20;

    public EddyStoneParser(Beacon beacon) {
        mBeacon = beacon;
    }

    /**
     * Checks if the scanned byte array contain Eddystone data or not.
     *
     * @param scannedRawData byte array to search for uuid
     * @return true if the scannedRawData contains Eddystone data
     */
    public static boolean isEddyStone(byte[] scannedRawData) {
        // The sequence may match at any offset in the record; its position is not checked.
        final byte[] TEST_SERVICE_16_BIT_UUID_BYTES = new byte[]{-86, -2};
        int index = indexOfByte(scannedRawData, TEST_SERVICE_16_BIT_UUID_BYTES);
        return (index > -1);
    }

    /**
     * This method parses the packet data in the scanned byte array and sets Eddystone Properties accordingly.
     *
     * @param scannedRawData byte array with the raw data obtained in the scan
     * @param scanRecord     ScanRecord obtained on scan as a {@link ScanRecord}
     * @return A Beacon object with EddyStone specific fields filled in
     */
    public Beacon setUp(byte[] scannedRawData, ScanRecord scanRecord) {
        getServiceData(scannedRawData, scanRecord);
        return mBeacon;
    }

    private void getServiceData(byte[] scannedRawData, ScanRecord scanRecord) {
        byte[] serviceData = null;

        // Below Lollipop serviceData stays null and the raw-byte fallback below always runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            serviceData = scanRecord.getServiceData(SERVICE_UUID);
        }

        try {
            if (serviceData == null) {
                // Fall back to extracting the service data from the raw bytes, starting at index 11.
                if (scannedRawData.length >= 13) {
                    int end = 12;
                    // If every byte is zero, end keeps its default of 12 and the copy is a single
                    // byte.
                    for (int i = scannedRawData.length - 1; i > -1; i--) { // skip all the zeros in the end
                        if (scannedRawData[i] != 0x00) {
                            end = i + 1;
                            break;
                        }
                    }
                    // A UID frame keeps its 18 bytes, even when its instance ends in zeros.
                    if (scannedRawData[11] == UID_FRAME_TYPE)
                        end = Math.max(end, Math.min(scannedRawData.length, 11 + 18));
                    // When the last non-zero byte is before index 10, end is below 11 and
                    // copyOfRange throws; the catch swallows it and the finally marks the beacon
                    // as not Eddystone.
                    serviceData = Arrays.copyOfRange(scannedRawData, 11, end);
                } else {
                    mBeacon.setEddystone(false);
                    return;
                }
            }
        } catch (Exception e) {
            e.getCause();
        } finally {
            // This return in finally also ends the method after the early-return branch above and
            // after any caught exception.
            if (serviceData == null || serviceData.length < 1) {
                mBeacon.setEddystone(false);
                return;
            }
        }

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
            // Unknown frame types leave the beacon unchanged.
            default:
                break;
        }
    }

    private void setTLMData(byte[] serviceData) {
        int batteryVolts = 0;
        double temperature = 0;
        double advertisementCount = -1;
        double onTime = -1;

        // Another version has another layout, so the frame is only logged.
        if (serviceData.length <= 2 || serviceData[1] != 0x00) {
            MSLogger.error(mBeacon.getDeviceAddress() + ": Invalid TLM version, only 0 is supported");
            return;
        }
        // Fields past the end of a short frame keep their defaults; with under 4 bytes, 0 volts
        // gives a battery percentage of 0.
        if (serviceData.length >= 4) {
            byte[] vBattBytes = {serviceData[2], serviceData[3]};
            batteryVolts = intFromBytes(vBattBytes);
        }
        if (serviceData.length >= 6) {
            temperature = from88FixedPoint(serviceData[4], serviceData[5]);
        }
        if (serviceData.length >= 10) {
            byte[] advCountBytes = {serviceData[6], serviceData[7], serviceData[8], serviceData[9]};
            advertisementCount = intFromBytes(advCountBytes);
        }
        if (serviceData.length >= 14) {
            byte[] onTimeBytes = {serviceData[10], serviceData[11], serviceData[12], serviceData[13]};
            onTime = intFromBytes(onTimeBytes);
        }

        // Example: onTime 1000 and count 500 give 1000 * 100 / 500 * 3 = 600. A count of 0 makes
        // the quotient infinite, which the int cast turns into Integer.MAX_VALUE, or 0 when onTime
        // is also 0.
        if (onTime > -1 && advertisementCount > -1) {
            onTime = onTime * 100;
            mBeacon.setTransmissionInterval((int) ((onTime / advertisementCount) * 3));
        }

        double batteryPercentage = batteryLevelInPercent(batteryVolts);
        mBeacon.setBatteryPercentage((int) batteryPercentage);
        mBeacon.setTemperature((int) temperature);
    }

    /**
     * Linear between MIN_VOLT and MAX_VOLT, e.g. 2500 gives 50. It is capped at 100 and at 0, so
     * 1800, or 0 for a beacon that does not report its voltage, gives 0.
     */
    private double batteryLevelInPercent(double batteryVolts) {
        double percent = 0;
        if (batteryVolts >= MAX_VOLT)
            percent = 100;
        else if (batteryVolts <= MIN_VOLT)
            percent = 0;
        else {
            double val = batteryVolts - MIN_VOLT;
            double per = val / (MAX_VOLT - MIN_VOLT);
            percent = per * 100;
        }
        return percent;
    }

    private void setTxPower(byte[] serviceData) {
        // Read as a signed byte, so values from 0x80 up come out negative.
        int txPower = serviceData[1];
        mBeacon.setEddyStoneTxPower(txPower);
    }

    private void setURL(byte[] serviceData) {
        String url = EddyStoneUrlUtils.decodeUrl(serviceData);
        mBeacon.setUrl(url);
    }

    /**
     * Searches the {@code byte[]} for the specified {@code byte[]} and returns the index of the match.
     *
     * @param outerArray the {@code byte[]} to be searched.
     * @param innerArray the {@code byte[]} that is being searched for.
     * @return The index of the first match of {@code innerArray} in {@code outerArray} or {@code -1} if no match was found.
     */
    private static int indexOfByte(byte[] outerArray, byte[] innerArray) {
        boolean isInnerSequenceEqual;
        for (int i = 0; i <= outerArray.length - innerArray.length; ++i) {
            isInnerSequenceEqual = true;
            for (int j = 0; j < innerArray.length; ++j) {
                if (outerArray[i + j] != innerArray[j]) {
                    isInnerSequenceEqual = false;
                    break;
                }
            }
            if (isInnerSequenceEqual) {
                return i;
            }
        }
        return -1;
    }

    /**
     * We use the Eddystone specification to parse the Namespace and Instance from UID frame.
     *
     * @param bytes The bytes from the UID frame.
     */
    protected void setUidData(byte[] bytes) {
        StringBuilder namespaceSB = new StringBuilder();
        StringBuilder instanceSB = new StringBuilder();

        if (bytes.length > 2) {
            for (int i = 2; i < bytes.length; i++) {
                // bytes 2..11 are the namespace, 12..17 the instance; anything after is ignored
                byte thisByte = bytes[i];
                String hex = Integer.toHexString(thisByte & 0xff);
                if (hex.length() == 1)
                    hex = "0" + hex;
                if (i <= 11)
                    namespaceSB.append(hex);
                else if (i <= 17) {
                    instanceSB.append(hex);
                }
            }
        }

        String namespace = namespaceSB.toString();
        String instance = instanceSB.toString();

        // 10 namespace bytes give 20 hex characters and 6 instance bytes give 12, so frames
        // shorter than 18 bytes leave both fields unset.
        if (namespace.length() == 20 && instance.length() == 12) {
            mBeacon.setNamespace(namespace);
            mBeacon.setInstance(instance);
        } else {
            MSLogger.log("Invalid UID frame");
        }
    }

    /**
     * Takes in 2 bytes in 8.8 notation and returns a double
     *
     * @param byte1 A byte for the whole number
     * @param byte2 The fractional portion of the number in 8.8 notation
     * @return the number expressed in base 10
     */
    private static double from88FixedPoint(byte byte1, byte byte2) {
        double xDouble = 0.0;
        double i = byte1;
        double f = byte2;
        // Both bytes are first made unsigned, then the integer part is made signed again. Example:
        // 0x14, 0x80 give 20 + 128/256 = 20.5, and 0xFF, 0x00 give -1.0.
        if (i < 0) {
            i += 256.0;
        }
        if (f < 0) {
            f += 256.0;
        }
        if (i >= 128) {
            i -= 256.0;
        }
        xDouble = xDouble + i;
        xDouble += f * 0.00390625d;
        return xDouble;
    }

    /**
     * Takes in a byte Array and returns a integer
     *
     * @param bytes The bytes for integer
     * @return Integer expressed in base 10
     */
    private static int intFromBytes(byte[] bytes) {
        // Big-endian and unsigned: {0x01, 0x02} gives 258. A four-byte value of 2^31 or more goes
        // past int range, and the double-to-int cast clamps it to Integer.MAX_VALUE.
        int x = 0;
        for (int i = 0; i < bytes.length; i++) {
            int factor = bytes.length - (i + 1);
            int b = bytes[i];
            if (b < 0) {
                b = 256 + b;
            }
            x = (int) (x + b * Math.pow(256, factor));
        }
        return x;
    }
}
