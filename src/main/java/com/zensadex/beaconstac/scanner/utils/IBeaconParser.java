/*
 * Each public getter walks the record again through uuidOffset and reads at fixed distances from
 * the UUID's start, returning null or 0 when no iBeacon frame is found. getBeaconID combines three
 * of these getters, and calculateDistance works on plain values alone.
 */
package com.zensadex.beaconstac.scanner.utils;

import java.util.UUID;

/**
 * Reads the iBeacon frame out of a raw BLE advertisement: manufacturer specific data (AD type
 * 0xFF) of company 0x004C with beacon type 0x02 and length 0x15, followed by the 16-byte proximity
 * UUID, major and minor as unsigned big-endian 16-bit numbers, and the signed measured power at
 * 1 m.
 */
public class IBeaconParser {

    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;
    private static final byte[] IBEACON_PREFIX = {0x4C, 0x00, 0x02, 0x15};
    /**
     * These are 25 bytes of frame data, so the AD structure's length byte, which also counts the
     * type byte, must be at least 26.
     */
    private static final int FRAME_LENGTH = 25; // company (2) + type (1) + length (1) + uuid (16) + major (2) + minor (2) + power (1)

    /**
     * Walks the advertisement's AD structures and returns the offset of the proximity UUID of the
     * first iBeacon frame, or -1 when there is none.
     */
    private static int uuidOffset(byte[] scanRecord) {
        if (scanRecord == null) {
            return -1;
        }
        int index = 0;
        while (index < scanRecord.length) {
            // Each AD structure is a length byte, a type byte and length minus 1 data bytes.
            int length = scanRecord[index] & 0xFF;
            // A zero length, or a structure running past the array's end, stops the walk. For
            // example, a record whose first byte is 26 needs at least 27 bytes.
            if (length == 0 || index + length >= scanRecord.length) {
                return -1;
            }
            int type = scanRecord[index + 1] & 0xFF;
            if (type == AD_TYPE_MANUFACTURER_DATA && length - 1 >= FRAME_LENGTH) {
                boolean match = true;
                for (int i = 0; i < IBEACON_PREFIX.length; i++) {
                    // The company id 0x004C is sent low byte first, hence 0x4C, 0x00.
                    if (scanRecord[index + 2 + i] != IBEACON_PREFIX[i]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    // Skips the length and type bytes and the four prefix bytes, so a frame
                    // starting at index 0 puts the UUID at 6.
                    return index + 2 + IBEACON_PREFIX.length;
                }
            }
            index += length + 1;
        }
        return -1;
    }

    private static int unsignedShort(byte[] bytes, int offset) {
        // Big-endian: bytes 0x01, 0x02 give 258. The masks keep bytes above 0x7F from turning
        // negative.
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    /**
     * @return true when the raw advertisement holds an iBeacon frame
     */
    public static boolean isBeacon(byte[] scanRecord) {
        return uuidOffset(scanRecord) >= 0;
    }

    /**
     * @return the proximity UUID, or null when the record is no iBeacon
     */
    public static UUID getUUID(byte[] scanRecord) {
        int offset = uuidOffset(scanRecord);
        if (offset < 0) {
            return null;
        }
        long most = 0;
        long least = 0;
        // Bytes 0 to 7 build the UUID's high 64 bits and bytes 8 to 15 its low 64 bits, each
        // shifted in first byte first.
        for (int i = 0; i < 8; i++) {
            most = (most << 8) | (scanRecord[offset + i] & 0xFF);
            least = (least << 8) | (scanRecord[offset + 8 + i] & 0xFF);
        }
        return new UUID(most, least);
    }

    /**
     * @return the major number, 0 when the record is no iBeacon
     */
    public static int getMajor(byte[] scanRecord) {
        int offset = uuidOffset(scanRecord);
        return offset < 0 ? 0 : unsignedShort(scanRecord, offset + 16);
    }

    /**
     * @return the minor number, 0 when the record is no iBeacon
     */
    public static int getMinor(byte[] scanRecord) {
        int offset = uuidOffset(scanRecord);
        return offset < 0 ? 0 : unsignedShort(scanRecord, offset + 18);
    }

    /**
     * @return the signed measured power at 1 m in dBm, 0 when the record is no iBeacon
     */
    public static int getTxPower(byte[] scanRecord) {
        int offset = uuidOffset(scanRecord);
        // The byte is sign-extended, so 0xC5 gives -59.
        return offset < 0 ? 0 : scanRecord[offset + 20];
    }

    /**
     * @return the beacon's id in the form Beacon.getId builds (UUID:major:minor, upper case), or
     * null when the record is no iBeacon
     */
    public static String getBeaconID(byte[] scanRecord) {
        UUID uuid = getUUID(scanRecord);
        if (uuid == null) {
            return null;
        }
        return String.format("%1$s:%2$s:%3$s", uuid.toString(), getMajor(scanRecord),
                getMinor(scanRecord)).toUpperCase();
    }

    /**
     * Log-distance path-loss estimate in free space (path-loss exponent 2): the distance in metres
     * at which the measured power at 1 m falls to the given RSSI. For example, txPower -59 and
     * RSSI -79 give 10 m. Returns -1 when either value is missing (0).
     */
    public static double calculateDistance(int txPower, int rssi) {
        if (txPower == 0 || rssi == 0) {
            return -1;
        }
        // An RSSI equal to the power gives 1 m, and one 10 dB stronger (txPower -59, RSSI -49)
        // gives about 0.32 m.
        return Math.pow(10d, (txPower - rssi) / 20d);
    }
}
