/*
 * Decodes the Eddystone service data in one raw BLE scan record and copies the results into the
 * Beacon given at construction. setUp cuts the service data out of the record from offset 11,
 * where the frame type byte sits, trimming trailing zero padding. It then sends UID frames to
 * setUidData, URL frames to setURL and setTxPower, and TLM frames to setTLMData. Unknown frame
 * types and malformed frames are logged or ignored, and the beacon keeps its earlier values.
 * isEddyStone is a separate static check for the service UUID bytes anywhere in a record.
 */
package com.zensadex.beaconstac.scanner;

import android.os.ParcelUuid;

import com.zensadex.beaconstac.scanner.utils.MSLogger;

import java.util.Arrays;

/**
 * Class to parse Eddystone beacon data
 */
public class EddyStoneParser {
    private Beacon mBeacon;
    final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * The byte pair AA FE that isEddyStone searches for is the FEAA in this UUID, written low byte
     * first.
     */
    ParcelUuid TEST_SERVICE_UUID = ParcelUuid
            .fromString("0000FEAA-0000-1000-8000-00805F9B34FB");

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

    public static boolean isEddyStone(byte[] scannedRawData) {
        byte[] TEST_SERVICE_16_BIT_UUID_BYTES = new byte[]{(byte) 0xAA, (byte) 0xFE};
        int index = indexOfByte(scannedRawData, TEST_SERVICE_16_BIT_UUID_BYTES);
        return index > -1;
    }

    public Beacon setUp(byte[] scannedRawData) {
        getServiceData(scannedRawData);
        return mBeacon;
    }

    private void getServiceData(byte[] scannedRawData) {
        // The frame type sits at index 11, so at least 12 bytes are needed.
        if (scannedRawData == null || scannedRawData.length <= 11) {
            MSLogger.log("Invalid Eddystone frame");
            return;
        }
        int end = 12;
        // Finds the last non-zero byte so padding is cut off; with a 62-byte record whose last
        // non-zero byte is at 30, end becomes 31 and the service data is bytes 11 to 30.
        for (int i = scannedRawData.length - 1; i > -1; i--) {
            if (scannedRawData[i] != (byte) 0x00) {
                end = i + 1;
                break;
            }
        }
        // A UID frame keeps its 18 bytes, even when its instance ends in zeros.
        if (scannedRawData[11] == UID_FRAME_TYPE)
            end = Math.max(end, Math.min(scannedRawData.length, 11 + 18));
        // Happens when every non-zero byte lies before index 11.
        if (end <= 11) {
            MSLogger.log("Invalid Eddystone frame");
            return;
        }
        byte[] serviceDataBytes = Arrays.copyOfRange(scannedRawData, 11, end);
        // Any other frame type falls through and leaves the beacon unchanged.
        switch (serviceDataBytes[0]) {
            case UID_FRAME_TYPE:
                setUidData(serviceDataBytes);
                break;
            case URL_FRAME_TYPE:
                setURL(serviceDataBytes);
                setTxPower(serviceDataBytes);
                break;
            case TLM_FRAME_TYPE:
                setTLMData(serviceDataBytes);
                break;
        }
    }

    private void setTLMData(byte[] serviceData) {
        double temperature = 0;
        double vBatt = 0;
        double batteryPercentage = 0;
        byte[] vBattBytes;
        // Byte 1 is the TLM version, and only version 0 is parsed.
        if (serviceData.length <= 2 || serviceData[1] != 0x00) {
            MSLogger.log("Invalid TLM version, only 0 is supported");
            return;
        }
        // Battery voltage, 1 mV/bit
        if (serviceData.length >= 4) {
            // Two bytes, big-endian via intFromBytes; when they are missing the voltage stays 0,
            // which gives 0 percent.
            vBattBytes = new byte[]{serviceData[2], serviceData[3]};
            vBatt = intFromBytes(vBattBytes);
        }
        // Beacon temperature
        if (serviceData.length >= 6) {
            // 8.8 fixed point: bytes 0x17 and 0x80 give 23.5.
            temperature = from88FixedPoint(serviceData[4], serviceData[5]);
        }

        batteryPercentage = batteryLevelInPercent((int) vBatt);

        mBeacon.setBatteryPercentage((int) batteryPercentage);
        // The int cast truncates toward zero, so 23.5 becomes 23 and -0.5 becomes 0.
        mBeacon.setTemperature((int) temperature);
    }

    /**
     * Linear between 2000 and 3000 mV, so 2500 mV gives 50. Anything at or above 3000 gives 100,
     * and anything at or below 2000, such as 0 from a beacon that does not report it, gives 0.
     */
    private double batteryLevelInPercent(double batteryVolts) {
        double percent = 0;
        if (batteryVolts >= MAX_VOLT) {
            percent = 100;
        } else if (batteryVolts <= MIN_VOLT) {
            percent = 0;
        } else {
            double val = batteryVolts - MIN_VOLT;
            double per = val / (MAX_VOLT - MIN_VOLT);
            percent = per * 100;
        }
        return percent;
    }

    private void setTxPower(byte[] serviceData) {
        if (serviceData.length < 2) {
            return;
        }
        // Read as a signed byte, so 0xEB becomes -21.
        int txPower = serviceData[1];
        mBeacon.setEddyStoneTxPower(txPower);
    }

    private void setURL(byte[] serviceData) {
        // The decoder gets the whole service data, frame type byte included.
        String url = EddyStoneUrlUtils.decodeUrl(serviceData);
        mBeacon.setUrl(url);
    }

    /**
     * Returns the first offset where innerArray matches in full, or -1; when outerArray is
     * shorter, the loop never runs.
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
            if (found) return i;
        }
        return -1;
    }

    protected void setUidData(byte[] bytes) {

        StringBuilder namespaceSB = new StringBuilder();
        StringBuilder instanceSB = new StringBuilder();

        // Bytes 2 to 11 form the namespace and 12 to 17 the instance, two hex digits each. Byte 1
        // is not read here, and bytes past 17 are ignored.
        for (int i = 2; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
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

        // Fewer than 18 bytes leave one string short, so the frame is rejected and the old values
        // stay.
        if (namespace.length() != 20 || instance.length() != 12) {
            MSLogger.log("Invalid UID frame");
            return;
        }
        mBeacon.setNamespace(namespace);
        mBeacon.setInstance(instance);
    }


    /**
     * The first byte is the signed whole part and the second is 1/256 steps; 0xFF and 0x80 give -1
     * + 0.5 = -0.5.
     */
    private static double from88FixedPoint(byte byte1, byte byte2) {
        double xDouble = 0.0;

        double i = byte1;
        if (byte1 < 0) {
            i = i + 256.0;
        }
        double f = byte2;
        if (byte2 < 0) {
            f = f + 256.0;
        }
        if (i >= 128.0) {
            i = i - 256.0;
        }
        xDouble += i;
        xDouble += f * 0.0039062500;
        return xDouble;
    }

    /**
     * Unsigned big-endian: 0x0B and 0xB8 give 11 * 256 + 184 = 3000.
     */
    private static int intFromBytes(byte[] bytes) {
        int x = 0;
        for (int i = 0; i < bytes.length; i++) {
            int factor = bytes.length - (i + 1);
            int b = bytes[i];
            if (b < 0) {
                b += 256;
            }
            x += b * Math.pow(256, factor);
        }
        return x;
    }

}
