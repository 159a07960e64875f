/*
 * Holds what is known about one BLE device and updates it on each sighting. updateBeacon feeds the
 * RSSI into a smoothing filter chosen by FilterMode and stamps lastSeen. It then parses iBeacon
 * fields through IBeaconParser, or Eddystone frames through an EddyStoneParser that writes back
 * through this class's package-private setters. getRssi and calculateDistance read the smoothed
 * value, with -100 meaning no signal. Equality and hashing use only the device address, and
 * parcelling carries only a subset of the fields.
 */
package com.zensadex.beaconstac.scanner;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.beaconstac.scanner.filters.ArmaFilter;
import com.zensadex.beaconstac.scanner.filters.FilterMode;
import com.zensadex.beaconstac.scanner.filters.GaussianFilter;
import com.zensadex.beaconstac.scanner.filters.RunningAverageFilter;
import com.zensadex.beaconstac.scanner.filters.SignalFilter;
import com.zensadex.beaconstac.scanner.utils.IBeaconParser;

import java.util.UUID;

/**
 * Parcelable object for a beacon
 */
public class Beacon implements Parcelable {

    private String deviceAddress;
    private String deviceName;
    private int major;
    private int minor;
    private UUID uuid;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis, set on every updateBeacon; outOfRange
     * sets it to 0.
     */
    private long lastSeen;

    private boolean iBeacon = false;
    private boolean eddystone = false;
    /**
     * Cache filled lazily by getId; once set it no longer follows later changes to uuid, major or
     * minor unless setId replaces it.
     */
    private String id;
    private int iBeaconTxPower;

    private int eddyStoneTxPower;
    private int temperature;
    private int batteryPercentage;
    private String url;
    private String namespace;
    private String instance;

    /**
     * Null until the first updateBeacon; getRssi and calculateDistance treat null as no signal.
     */
    private SignalFilter signalFilter;
    /**
     * Records which filter type signalFilter holds, so updateBeacon can tell when a different mode
     * asks for a new filter.
     */
    private FilterMode filterMode = FilterMode.ARMA;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and the two must change
     * together. uuid, id, the Eddystone data and the filter are not carried, so an unparcelled
     * beacon reports RSSI -100, distance -1 and a null id.
     */
    protected Beacon(Parcel in) {
        deviceAddress = in.readString();
        major = in.readInt();
        minor = in.readInt();
        iBeaconTxPower = in.readInt();
        lastSeen = in.readLong();
        iBeacon = in.readByte() != 0;
        eddystone = in.readByte() != 0;
    }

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

    /**
     * Leaves every field at its default; the filter is created on the first updateBeacon.
     */
    protected Beacon() {

    }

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
     * With no filter yet, returns -100, the same value calculateDistance treats as no reading.
     */
    public int getRssi() {
        if (signalFilter == null) {
            return -100;
        }
        return signalFilter.calculateRSSI();
    }

    private void addRssi(int rssi) {
        if (signalFilter != null) {
            signalFilter.onRange(rssi);
        }
    }

    /**
     * Returns -1 when there is no filter or the filter reports -100. Otherwise it passes the
     * iBeacon tx power and the smoothed RSSI to IBeaconParser; after outOfRange that tx power is
     * 0.
     */
    public double calculateDistance() {
        if (signalFilter == null || signalFilter.calculateRSSI() == -100) {
            return -1;
        }
        return IBeaconParser.calculateDistance(getiBeaconTxPower(), getRssi());
    }

    private UUID getUuid() {
        return uuid;
    }

    /**
     * Null while no UUID has been parsed; otherwise the UUID in upper case, which getId embeds.
     */
    public String getUuidString() {
        String uuid = null;
        if (getUuid() != null)
            uuid = getUuid().toString().toUpperCase();
        return uuid;
    }

    private void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    long getLastSeen() {
        return lastSeen;
    }

    private void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    void updateBeacon(FilterMode filterMode, byte scanRecord[], int rssi, boolean iBeacon, boolean eddyStone) {
        // A mode differing from the current one replaces the filter, so the smoothed history of
        // earlier readings is dropped.
        if (signalFilter == null || filterMode != this.filterMode) {
            switch (filterMode) {
                case ARMA:
                    signalFilter = new ArmaFilter();
                    break;
                case GAUSSIAN:
                    signalFilter = new GaussianFilter();
                    break;
                case RUNNING_AVERAGE:
                    signalFilter = new RunningAverageFilter();
                    break;
            }
            this.filterMode = filterMode;
        }
        // The filter must exist before addRssi, which is why it is created first; addRssi ignores
        // the reading only while no filter exists.
        setLastSeen(System.currentTimeMillis());
        addRssi(rssi);
        // The two flags only choose which parser runs; the iBeacon and eddystone fields are not
        // changed here.
        if (iBeacon) {
            setUuid(IBeaconParser.getUUID(scanRecord));
            setMajor(IBeaconParser.getMajor(scanRecord));
            setMinor(IBeaconParser.getMinor(scanRecord));
            setiBeaconTxPower(IBeaconParser.getTxPower(scanRecord));
        }
        if (eddyStone) {
            // The parser writes namespace, instance, URL, tx power, battery and temperature
            // straight into this object.
            EddyStoneParser parser = new EddyStoneParser(this);
            parser.setUp(scanRecord);
        }
    }


    /**
     * Has effect only while the live filter is a GaussianFilter; under other modes the bias is
     * dropped, and getBias then returns 0.
     */
    void setBias(int bias) {
        if (signalFilter != null && signalFilter instanceof GaussianFilter) {
            GaussianFilter g = (GaussianFilter) signalFilter;
            g.setBias(bias);
        }
    }

    int getBias() {
        int bias = 0;
        if (signalFilter != null && signalFilter instanceof GaussianFilter) {
            GaussianFilter g = (GaussianFilter) signalFilter;
            bias = g.getBias();
        }
        return bias;
    }

    /**
     * Tells the filter the beacon left range, then zeroes lastSeen and the iBeacon tx power, so
     * calculateDistance works from tx power 0 until the next sighting sets it again.
     */
    void outOfRange() {
        if (signalFilter != null) {
            signalFilter.onOutOfRange();
        }
        setLastSeen(0);
        setiBeaconTxPower(0);
    }

    @Override
    public boolean equals(Object obj) {
        // A beacon with a null address equals nothing, not even itself, while hashCode gives it 0.
        if (obj != null && obj instanceof Beacon) {
            Beacon beacon = (Beacon) obj;
            return deviceAddress != null && deviceAddress.equals(beacon.getDeviceAddress());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return deviceAddress != null ? deviceAddress.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceAddress);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(iBeaconTxPower);
        dest.writeLong(lastSeen);
        dest.writeByte((byte) (iBeacon ? 1 : 0));
        dest.writeByte((byte) (eddystone ? 1 : 0));
    }

    /**
     * Built once as "UUID:MAJOR:MINOR" in upper case, for example major 1 and minor 2 end in
     * ":1:2". It stays null until a UUID is known.
     */
    public String getId() {
        if (id == null && getUuid() != null)
            id = String.format("%1$s:%2$s:%3$s", getUuidString(), getMajor(), getMinor()).toUpperCase();
        return id;
    }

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
}
