/*
 * Tracks one scanned Bluetooth LE beacon by combining identity fields parsed from its
 * advertisements, a signal filter that smooths RSSI readings, and a last-seen timestamp. Each
 * sighting goes through updateBeacon, which picks the filter, stamps the time and feeds the
 * reading. It then fills iBeacon fields through IBeaconParser or Eddystone fields through
 * EddyStoneParser, which writes back via the package-private setters. getRssi, calculateDistance
 * and the out-of-range checks read that shared state, and equality rests on the device address
 * alone.
 */
package com.zensadex.beaconstac.scanner;

import android.bluetooth.le.ScanRecord;
import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.beaconstac.scanner.filters.ArmaFilter;
import com.zensadex.beaconstac.scanner.filters.FilterMode;
import com.zensadex.beaconstac.scanner.filters.GaussianFilter;
import com.zensadex.beaconstac.scanner.filters.RunningAverageFilter;
import com.zensadex.beaconstac.scanner.filters.SignalFilter;
import com.zensadex.beaconstac.scanner.utils.IBeaconParser;

import java.util.UUID;

public class Beacon implements Parcelable {

    private UUID uuid;
    private String id;
    private int major = 0;
    private int minor = 0;
    private String deviceName;
    private String deviceAddress;
    private String namespace;
    private String instance;
    private String url;
    private boolean iBeacon = false;
    private boolean eddystone = false;
    private int batteryPercentage;
    private int temperature;
    private int eddyStoneTxPower;
    private int iBeaconTxPower;
    private int transmissionInterval;
    private long lastSeen;
    /**
     * Stays null until the first updateBeacon call. It is replaced whenever the mode changes,
     * which discards all readings gathered so far.
     */
    private SignalFilter signalFilter;
    /**
     * This default does not decide the first filter. signalFilter starts null, so the first
     * updateBeacon builds one from whatever mode it is given.
     */
    private FilterMode filterMode = FilterMode.ARMA;

    /**
     * Leaves every field at its default, so getRssi returns BAD_SIG and getId returns null until
     * updateBeacon runs.
     */
    protected Beacon() {}

    /**
     * Rebuilds through the Parcel constructor, whose read order must match writeToParcel.
     */
    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    public String getDeviceAddress() {
        return deviceAddress;
    }

    void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public int getMajor() {
        return major;
    }

    void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    void setMinor(int minor) {
        this.minor = minor;
    }

    /**
     * Returns the filtered value, not the last raw reading; BAD_SIG until a filter exists, which
     * includes a Parcel-restored beacon.
     */
    public int getRssi() {
        if (null == signalFilter) {
            return SignalFilter.BAD_SIG;
        }

        return signalFilter.calculateRSSI();
    }

    private void addRssi(int rssi) {
        if (null != signalFilter) {
            signalFilter.onRange(rssi);
        }
    }

    public double calculateDistance() {
        // BAD_SIG is the "no signal" value that getRssi also returns, so either case yields -1
        // instead of a distance.
        if (null == signalFilter || signalFilter.calculateRSSI() == SignalFilter.BAD_SIG) {
            return -1;
        }

        // Calls calculateRSSI again through getRssi and always uses the iBeacon Tx power, never
        // the Eddystone one.
        return IBeaconParser.calculateDistance(getiBeaconTxPower(), getRssi());
    }

    private UUID getUuid() {
        return uuid;
    }

    public String getUuidString() {
        // Stays null when no UUID has been parsed yet; otherwise the UUID is returned in upper
        // case.
        String uuid = null;
        if (getUuid() != null) {
            uuid = getUuid().toString().toUpperCase();
        }

        return uuid;
    }

    private void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    private void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    void updateBeacon(FilterMode mode, byte[] scanRecord, int rssi, boolean iBeacon, boolean eddystone, ScanRecord androidScanRecord) {

        // A mode not handled below leaves the existing filter in place, or none at all, but is
        // still recorded. With no filter, addRssi drops readings and getRssi keeps returning
        // BAD_SIG.
        if (null == signalFilter || mode != filterMode) {
            switch (mode) {
                case GAUSSIAN:
                    signalFilter = new GaussianFilter();
                    break;
                case RUNNING_AVERAGE:
                    signalFilter = new RunningAverageFilter();
                    break;
                case ARMA:
                    signalFilter = new ArmaFilter();
                    break;
                default:
                    break;
            }

            filterMode = mode;
        }

        // The timestamp is refreshed on every sighting, including ones that parse nothing, and
        // isOutOfRange measures from it.
        setLastSeen(System.currentTimeMillis());
        addRssi(rssi);

        // Both flags may be true, and each block runs on its own. These parameters are not stored
        // in the iBeacon or eddystone fields; setIBeacon and setEddystone do that separately.
        if (iBeacon) {
            setUuid(IBeaconParser.getUUID(scanRecord));
            setMajor(IBeaconParser.getMajor(scanRecord));
            setMinor(IBeaconParser.getMinor(scanRecord));
            setiBeaconTxPower(IBeaconParser.getTxPower(scanRecord));
        }

        if (eddystone) {
            // The parser gets this beacon and writes the Eddystone values into it through the
            // setters.
            new EddyStoneParser(this).setUp(scanRecord, androidScanRecord);
        }
    }

    /**
     * Only a GaussianFilter takes a bias; with any other filter, or none, the call has no effect.
     */
    void setBias(int bias) {
        if (null != signalFilter) {
            if (signalFilter instanceof GaussianFilter) {
                GaussianFilter g = (GaussianFilter) signalFilter;
                g.setBias(bias);
            }
        }
    }

    public boolean isOutOfRange() {
        return isOutOfRange(ScanService.BEACON_OOR_INTERVAL);
    }

    /**
     * Example: lastSeen 10000, now 15000, duration 4000 gives 5000 > 4000, so the beacon is out of
     * range. After outOfRange() sets lastSeen to 0, this returns true for any duration shorter
     * than the current epoch time.
     */
    public boolean isOutOfRange(long oorTimeDuration) {
        return System.currentTimeMillis() - getLastSeen() > oorTimeDuration;
    }

    /**
     * Returns 0 both without a GaussianFilter and with a real bias of 0, so the two cases look the
     * same.
     */
    int getBias() {
        int bias = 0;
        if (null != signalFilter) {
            if (signalFilter instanceof GaussianFilter) {
                GaussianFilter g = (GaussianFilter) signalFilter;
                bias = g.getBias();
            }
        }

        return bias;
    }

    /**
     * Resets only the timestamp and Tx power. UUID, major and minor remain, so getId keeps the
     * same value.
     */
    void outOfRange() {
        if (null != signalFilter) {
            signalFilter.onOutOfRange();
        }

        setLastSeen(0);
        setiBeaconTxPower(0);
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;

        // A beacon with a null address is never equal to anything, itself included. hashCode
        // follows the same field, so equal beacons share a hash.
        if (null != o && o instanceof Beacon) {
            Beacon b = (Beacon) o;
            if (this.deviceAddress != null && this.deviceAddress.equals(b.getDeviceAddress())) {
                equal = true;
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        return deviceAddress != null ? deviceAddress.hashCode() : 0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only address, major, minor, iBeacon Tx power, lastSeen and the two flags. The UUID,
     * id, Eddystone fields and filter are not written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceAddress);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        dest.writeInt(this.iBeaconTxPower);
        dest.writeLong(this.lastSeen);
        dest.writeByte((byte) (iBeacon ? 1 : 0));
        dest.writeByte((byte) (eddystone ? 1 : 0));
    }

    /**
     * Fields not in the parcel keep their defaults, so uuid is null and getId returns null on the
     * restored copy.
     */
    protected Beacon(Parcel in) {
        this.deviceAddress = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
        this.iBeaconTxPower = in.readInt();
        this.lastSeen = in.readLong();
        this.iBeacon = in.readByte() != 0;
        this.eddystone = in.readByte() != 0;
    }

    public String getId() {
        // The id is cached once built, so later UUID, major or minor updates do not change it.
        // Example: UUID string U, major 100, minor 7 gives "U:100:7". With no UUID yet, null is
        // returned and the next call tries again.
        if (null == id) {
            if (null != getUuid()) {
                this.id = String.format("%1$s:%2$s:%3$s",
                        getUuidString(),
                        getMajor(),
                        getMinor()).toUpperCase();
            }
        }
        return id;
    }

    /**
     * An id set here takes precedence, because getId only builds one while id is null.
     */
    void setId(String id) {
        this.id = id;
    }

    public boolean isIBeacon() {
        return iBeacon;
    }

    void setIBeacon(boolean iBeacon) {
        this.iBeacon = iBeacon;
    }

    public boolean isEddystone() {
        return eddystone;
    }

    void setEddystone(boolean eddyStone) {
        this.eddystone = eddyStone;
    }

    public int getiBeaconTxPower() {
        return iBeaconTxPower;
    }

    void setiBeaconTxPower(int iBeaconTxPower) {
        this.iBeaconTxPower = iBeaconTxPower;
    }

    public int getEddyStoneTxPower() {
        return eddyStoneTxPower;
    }

    void setEddyStoneTxPower(int eddyStoneTxPower) {
        this.eddyStoneTxPower = eddyStoneTxPower;
    }

    public int getTemperature() {
        return temperature;
    }

    void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public String getNamespace() {
        return namespace;
    }

    void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getInstance() {
        return instance;
    }

    void setInstance(String instance) {
        this.instance = instance;
    }

    public String getDeviceName() {
        return deviceName;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getTransmissionInterval() {
        return transmissionInterval;
    }

    protected void setTransmissionInterval(int transmissionInterval) {
        this.transmissionInterval = transmissionInterval;
    }
}
