/*
 * Turns an Eddystone advertisement into fields on the Beacon given at construction, and setUp
 * hands back that same object. On API 21 and up the service data comes from the ScanRecord;
 * otherwise it is cut from the raw advertisement starting at byte 11. The first service-data byte
 * picks the UID, URL or TLM handler, and each handler writes its results onto mBeacon. The static
 * isEddyStone is a separate, looser pre-check that only searches the raw bytes for the service
 * UUID.
 */
package com.zensadex.beaconstac.scanner;

import android.bluetooth.le.ScanRecord;
import android.os.Build;
import android.os.ParcelUuid;

import com.zensadex.beaconstac.scanner.utils.MSLogger;

import java.util.Arrays;

public class EddyStoneParser {

    final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    private Beacon mBeacon;
    /**
     * This is the 16-bit Eddystone service UUID 0xFEAA placed in the Bluetooth base UUID.
     * getServiceData uses it to look up the frame in the ScanRecord.
     */
    private ParcelUuid SERVICE_UUID = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");

    //2 volt in milivolt
    private static final int MIN_VOLT = 2000;
    //3 volt in milivolt
    private static final int MAX_VOLT = 3000;

    /**
     * These are the frame-type values that are compared against byte 0 of the service data.
     */
    static final byte UID_FRAME_TYPE = 0x00;
    static final byte URL_FRAME_TYPE = 0x10;

    static final byte TLM_FRAME_TYPE = 0x20;

    static final int MIN_EXPECTED_TX_POWER = -100;
    static final int MAX_EXPECTED_TX_POWER = 20;

    public static boolean isEddyStone(byte[] scannedRawData){
        // Over the air the 16-bit UUID 0xFEAA is sent little-endian, so the bytes appear as AA
        // then FE.
        byte[] TEST_SERVICE_16_BIT_UUID_BYTES = new byte[]{(byte) 0xAA, (byte) 0xFE};
        int index = indexOfByte(scannedRawData, TEST_SERVICE_16_BIT_UUID_BYTES);
        if(index > -1) {
            return true; //a little bit of a flakey test
        }
        return false;
    }

    /**
     * The result is the same Beacon passed to the constructor, changed in place. If the frame type
     * is unknown or no service data is found, it comes back without frame fields.
     */
    public Beacon setUp(byte[] scannedRawData, ScanRecord scanRecord){
        getServiceData(scannedRawData, scanRecord);
        return mBeacon;
    }

    public EddyStoneParser(Beacon beacon){
        mBeacon = beacon;
    }

    private void getServiceData(byte[] scannedRawData, ScanRecord scanRecord) {
        byte[] serviceDataBytes = null;
        int defaultEnd = 12;
        if (Build.VERSION.SDK_INT >= 21) {
            serviceDataBytes = scanRecord.getServiceData(SERVICE_UUID);
        }
        if (serviceDataBytes == null) {
            // With fewer than 13 bytes there is no room for both a frame type at index 11 and at
            // least one byte after it.
            if(scannedRawData.length < 13){
                mBeacon.setEddystone(false);
                return;
            }
            // Service data starts at byte 11 and runs up to the last non-zero byte
            int end = 12;
            // Example: for a 31-byte record whose last non-zero byte is at index 24, end becomes
            // 25 and bytes 11 to 24 are kept.
            for(int i = scannedRawData.length - 1; i > -1 ; i--){
                byte b = scannedRawData[i];
                if(b != 0){
                    end = i+1;
                    break;
                }
            }
            // A UID frame keeps its 18 bytes, even when its instance ends in zeros.
            if (scannedRawData[11] == UID_FRAME_TYPE)
                end = Math.max(end, Math.min(scannedRawData.length, 11 + 18));
            // Nothing but zeros from byte 11 on: no service data.
            if (end <= 11) {
                mBeacon.setEddystone(false);
                return;
            }
            serviceDataBytes = Arrays.copyOfRange(scannedRawData, 11, end);
        }
        // Frame types not listed here fall to the default case and leave the beacon untouched.
        switch(serviceDataBytes[0]) {
            case UID_FRAME_TYPE:
                setUidData(serviceDataBytes);
                break;
            case URL_FRAME_TYPE:
                setURL(serviceDataBytes);
                // A URL frame also carries its signed tx power at byte 1, the same position as in
                // a UID frame.
                setTxPower(serviceDataBytes);
                break;
            case TLM_FRAME_TYPE:
                setTLMData(serviceDataBytes);
                break;
            default:
                break;
        }
    }

    private void setTLMData(byte[] serviceData){
        int batteryVolts = 0;
        double temperature = 0;
        double advertisementCount = -1;
        double onTime = -1;

        // Another version has another layout, so the frame is only logged.
        if (serviceData.length <= 2 || serviceData[1] != (byte) 0x00) {
            MSLogger.error(mBeacon.getDeviceAddress() + ": Invalid TLM version, only 0 is supported");
            return;
        }

        // Each field is read only when the frame is long enough to hold it. A missing field keeps
        // its default: 0 volts gives 0 percent, temperature stays 0, and -1 leaves the interval
        // unset.
        if(serviceData.length >= 4){
            byte[] vBattBytes = new byte[] {serviceData[2],serviceData[3]};
            batteryVolts = intFromBytes(vBattBytes);
        }

        if(serviceData.length >= 6){
            temperature =  from88FixedPoint(serviceData[4],serviceData[5]);
        }

        if(serviceData.length >= 10){
            byte[] advCountBytes = new byte[] {serviceData[6],serviceData[7],serviceData[8],serviceData[9]};
            advertisementCount = intFromBytes(advCountBytes);
        }

        if(serviceData.length >= 14){
            byte[] onTimeBytes = new byte[] {serviceData[10],serviceData[11],serviceData[12],serviceData[13]};
            onTime = intFromBytes(onTimeBytes);
        }

        if(onTime > -1 && advertisementCount > -1)
        {
            // Example: onTime 600 and advertisementCount 600 give 60000, then 60000 / 600 * 3 =
            // 300.
            onTime = onTime * 100; //in decisecond;
            mBeacon.setTransmissionInterval((int)((onTime / advertisementCount) * 3)); //in milisec:

        }


        // The voltage is big-endian in millivolts, so bytes 0B B8 give 3000, which maps to 100.
        double batteryPercentage = batteryLevelInPercent(batteryVolts);

        mBeacon.setBatteryPercentage((int)batteryPercentage);
        mBeacon.setTemperature((int)temperature);
    }

    /**
     * Linear over 2000 to 3000 mV, e.g. 2500 gives 50 and 3000 or more gives 100. 2000 or less,
     * including 0 from a beacon that does not report its voltage, gives 0.
     */
    private double batteryLevelInPercent(double batteryVolts){
        double percent = 0;
        if(batteryVolts >= MAX_VOLT){
            percent = 100;
        }
        else if(batteryVolts <= MIN_VOLT){
            percent = 0;
        }
        else{
            double val = batteryVolts - MIN_VOLT;
            double per = val/ (MAX_VOLT - MIN_VOLT);
            percent = per * 100;
        }
        return percent;
    }

    private void setTxPower(byte[] serviceData){
        // The byte is sign-extended, so 0xEE becomes -18.
        int txPower = serviceData[1];
        mBeacon.setEddyStoneTxPower(txPower);
    }

    private void setURL(byte[] serviceData){
        String url = EddyStoneUrlUtils.decodeUrl(serviceData);
        mBeacon.setUrl(url);
    }

    /**
     * The method returns the first index where innerArray matches. It returns -1 when there is no
     * match or when outerArray is shorter.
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
    /*
     * UID frame contents
     * +-----+----------------------+---------------------------+
     * |00   |    1 byte tx power   |      16-byte UID          |
     * +-----+----------------------+---------------------------+
     *
     * The UID is a 10-byte namespace followed by a 6-byte instance.
     * */

    protected void setUidData(byte[] bytes){
        StringBuilder namespaceSB = new StringBuilder();
        StringBuilder instanceSB = new StringBuilder();

        // Index 1 holds tx power and is skipped here. Indices 2 to 11 become the 20-hex-digit
        // namespace and 12 to 17 the 12-hex-digit instance; any later bytes are ignored.
        for(int i=2;i<bytes.length;i++){
            String hex = Integer.toHexString(bytes[i]&0xFF);
            if(hex.length() == 1) hex = "0" + hex;
            if(i >= 2 && i <= 11){
                namespaceSB.append(hex);
            }else if(i >= 12 && i <= 17){
                instanceSB.append(hex);
            }
        }
        String namespace = namespaceSB.toString();
        String instance = instanceSB.toString();
        // A frame shorter than 18 bytes yields short strings, so it is only logged and the beacon
        // keeps its old namespace and instance.
        if(namespace.length() == 20 && instance.length() == 12) {
            mBeacon.setNamespace(namespace);
            mBeacon.setInstance(instance);
        } else {
            MSLogger.log("Invalid UID frame");
        }
    }

    /**
     * The value is signed 8.8 fixed point: 0x19 0x80 gives 25 + 128/256 = 25.5, and 0xFF 0x80
     * gives -1 + 0.5 = -0.5.
     */
    private static double from88FixedPoint(byte byte1, byte byte2) {
        double x = 0.0;
        double i = byte1;
        double f = byte2;
        if (byte1 < 0) { i += 256.0; }
        if (byte2 < 0) { f += 256.0; }
        if (i >= 128.0) {
            i -= 256.0;
        }
        x += i;
        f *= 1.0/256.0;
        x += f;
        return x;
    }

    /**
     * The bytes are read as an unsigned big-endian value, so 00 00 01 00 gives 256.
     */
    private static int intFromBytes(byte[] bytes) {
        int x = 0;
        for (int i = 0; i < bytes.length; ++i)
        {
            int factor = (bytes.length - (i + 1));
            int b = bytes[i]; // Might be negative.
            if (b < 0) { b += 256; }
            // The sum is computed as a double, and the compound assignment narrows it back to int.
            x += b * Math.pow(256.0, factor);
        }
        return x;
    }
}
