/*
 * Holds a snapshot of one beacon's identity, metadata and proximity state, built by copying fields
 * from an MSBeacon. Proximity decisions come from a five-slot RSSI history: isFar counts weak
 * readings among the newest three, and getMeanRSSI averages the lowest readings that lie close to
 * their median, then adds the bias. A separate running-average filter is fed through addRssi, and
 * its last result is cached in filteredRssi. Instances compare and hash by beacon key alone, and
 * they travel between Android components as a Parcel whose write order and read order must match
 * field for field.
 */
package com.zensadex.beaconstac.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.beaconstac.filters.RunningAverageFilter;
import com.zensadex.beaconstac.filters.SignalFilter;

import java.util.Arrays;
import java.util.UUID;

/**
 * Helper Class for a beacon
 */


public class MBeacon implements Parcelable {

    /**
     * Fixed history length; isFar and getMeanRSSI read the first three slots, so it must stay at
     * least 3.
     */
    private final int mProximityArrayCapacity = 5;
    /**
     * Every instance starts with a fresh filter, including one rebuilt from a Parcel, because
     * field initializers run before any constructor body; readings fed to the source MSBeacon's
     * filter are not carried over.
     */
    private SignalFilter signalFilter = new RunningAverageFilter();
    // Used for IOS Beacons
    private UUID mBeaconUUID;
    private int mMajor;
    private int mMinor;

    private double latitude;
    private double longitude;

    private int id;
    // Create a key for IOS and Android beacons
    private String mBeaconKey;

    private String name;
    private int temperature;
    private int battery;
    private String serialNumber;
    private int advertisingInterval;
    private int txPower;

    // Used for Android Beacons
    private String eddystoneUrl;
    private String eddystoneNID; // Namespace ID
    private String eddystoneBID; // Beacon ID

    private String customerType;

    // Related places linked to this beacon
    private int placeId;
    private String placeName;

    // Beacon parameters - proximity and bias
    private int mBias;

    private boolean mIsCampedOn;

    private String firmwareVersion;
    private String kitType;
    private String beaconMeta;

    // An array storing the last N RSSI readings of the beacon, newest first. Unused slots hold 1.
    private int[] mProximityHistoryArray;

    /**
     * Cached filter output: it is set from the MSBeacon at construction and overwritten by each
     * addRssi call; it is not written to the Parcel, so it is 0 after unparcelling.
     */
    private int filteredRssi;
    public String getBeaconKey() {
        return mBeaconKey;
    }
    public UUID getBeaconUUID() {
        return mBeaconUUID;
    }
    public int getMajor() {
        return mMajor;
    }
    public int getMinor() {
        return mMinor;
    }
    public int getTemperature() {
        return temperature;
    }
    public int getBattery() {
        return battery;
    }
    public int getAdvertisingInterval() {
        return advertisingInterval;
    }
    public int getTxPower() {
        return txPower;
    }
    public String getSerialNumber() {
        return serialNumber;
    }
    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }
    public String getName() {
        return name;
    }
    public int getId() {
        return id;
    }
    public String getCustomerType() {
        return customerType;
    }
    public String getEddystoneUrl() {
        return eddystoneUrl;
    }
    public String getNID() {
        return eddystoneNID;
    }
    public String getBID() {
        return eddystoneBID;
    }
    public int getPlaceId() {
        return placeId;
    }
    public boolean getIsCampedOn() {
        return mIsCampedOn;
    }
    public int getBias() {
        return mBias;
    }
    public String getFirmwareVersion() {return firmwareVersion;}
    /**
     * Slot 0 is the newest reading; it holds the placeholder 1 when no reading has been stored.
     */
    public int getLatestRSSI() {
        return mProximityHistoryArray[0];
    }
    public String getKitType() {
        return kitType;
    }
    public String getBeaconMeta() {
        return beaconMeta;
    }

    /***
     * Returns true if at least two of the last three values in mProximityHistoryArray are below
     * the far threshold or are 0.
     */
    public boolean isFar()
    {
        int i = 0;
        int farCount = 0;

        for (i=0; i<3; i++)
        {
            // The cutoff moves with the bias: with mBias 5 it is -95, so a history of [-97, -80,
            // -96, ...] has two far slots and returns true. Placeholder slots holding 1 never
            // count as far.
            if (mProximityHistoryArray[i] < (-90 - mBias) || mProximityHistoryArray[i] == 0)
            {
                farCount++;
                if (farCount > 1)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Linear scan that returns the index of the first match, or -1 when the value is absent.
     */
    private int indexInArray(int[] array, int value) {
        int foundIndex = -1;
        for (int i = 0; i < array.length; i++)
        {
            if (value == array[i])
            {
                foundIndex = i;
                break;
            }
        }

        return foundIndex;
    }

    public int getMeanRSSI()
    {
        // Calculate the mean RSSI value of the lowest three readings that are not anomalies
        final double ANOMALY_LIMIT = 3.0;
        int meanRSSI = 0;
        double median = 0.0;
        int meanCount = 0;

        // Sorting a clone leaves the newest-first history untouched, and ascending order puts
        // negative readings before the placeholder 1s.
        int[] rssiArrayCopy = mProximityHistoryArray.clone();
        Arrays.sort(rssiArrayCopy);

        // The index of the first placeholder equals the number of real readings, as long as
        // readings are below 1; for example, sorted [-70, -62, -60, 1, 1] gives 3.
        int indexOfCampedStatus = indexInArray(rssiArrayCopy, 1);

        if (indexOfCampedStatus == -1)
        {
            // No placeholder means all five slots hold readings.
            indexOfCampedStatus = rssiArrayCopy.length;
        }

        // With no readings, the median becomes the placeholder 1 and the loop below adds nothing,
        // so the method returns mBias alone.
        if (indexOfCampedStatus <= 1)
        {
            // At most one reading is present, so median is rssiArrayCopy[0]
            median = rssiArrayCopy[0];
        }
        else if (indexOfCampedStatus % 2 == 0)
        {
            // Even count: the mean of the two middle readings, e.g. [-70, -64, -60, -58] gives
            // (-60 + -64) / 2.0 = -62.0.
            median = (rssiArrayCopy[indexOfCampedStatus / 2] + rssiArrayCopy[(indexOfCampedStatus / 2) - 1]) / 2.0;
        }
        else
        {
            // Odd count: the middle reading, e.g. -62 for [-70, -62, -60].
            median = rssiArrayCopy[indexOfCampedStatus / 2];
        }

        // Average the first three sorted negative values that are not anomalies
        // (i.e. the difference between the value and the median is less than ANOMALY_LIMIT).

        for (int i=0; i<3; i++)
        {
            // Tracing [-70, -62, -60, 1, 1] with median -62: -70 is 8 away and dropped, while -62
            // and -60 are kept. Placeholders fail the negative test, so fewer than three readings
            // is handled.
            if (rssiArrayCopy[i] < 0 && (Math.abs(rssiArrayCopy[i] - median) < ANOMALY_LIMIT))
            {
                meanRSSI = meanRSSI + rssiArrayCopy[i];
                meanCount++;
            }
        }

        if (meanCount > 0)
        {
            // Integer division truncates toward zero: the trace above gives -122 / 2 = -61, and a
            // sum of -121 over 2 would give -60.
            meanRSSI = meanRSSI / meanCount;
        }

        // Bias is added after averaging; when no reading was kept, meanRSSI is 0 and only mBias is
        // returned.
        return meanRSSI + mBias;
    }

    /**
     * Copies identity, bias, camped state and metadata from msBeacon, but not its history,
     * firmware version, kit type, meta, Eddystone IDs or place name; the history starts as five
     * placeholder 1s.
     */
    public MBeacon(MSBeacon msBeacon){
        this.mBeaconUUID = msBeacon.getBeaconUUID();
        this.mMajor = msBeacon.getMajor();
        this.mMinor = msBeacon.getMinor();

        this.mBeaconKey = msBeacon.getBeaconKey();
        this.mProximityHistoryArray = new int[mProximityArrayCapacity];

        for (int i=0; i<=(mProximityArrayCapacity - 1); i++)
        {
            this.mProximityHistoryArray[i] = 1;
        }

        this.mBias = msBeacon.getBias();
        this.mIsCampedOn = msBeacon.getIsCampedOn();

        this.customerType = msBeacon.getCustomerType();
        this.eddystoneUrl = msBeacon.getEddystoneUrl();
        this.name = msBeacon.getName();
        this.temperature = msBeacon.getTemperature();
        this.advertisingInterval = msBeacon.getAdvertisingInterval();
        this.battery = msBeacon.getBattery();
        this.serialNumber = msBeacon.getSerialNumber();
        this.latitude = msBeacon.getLatitude();
        this.longitude = msBeacon.getLongitude();
        this.txPower = msBeacon.getTxPower();
        this.id = msBeacon.getId();
        this.placeId = msBeacon.getPlaceId();
        this.filteredRssi = msBeacon.getFilteredRssi();
    }

    /**
     * Matched on beacon key ignoring case, so the hash is taken of the upper-cased key.
     */
    @Override
    public boolean equals(Object object) {
        if(!(object instanceof  MBeacon)) return false;
        MBeacon b2 = (MBeacon)object;
        return this.getBeaconKey().equalsIgnoreCase((b2.getBeaconKey()));
    }

    @Override
    public int hashCode(){
        return this.getBeaconKey().toUpperCase().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the Parcel constructor's reads exactly, and mBeaconUUID must be
        // non-null here. Temperature, battery, advertising interval, transmit power, place name
        // and filteredRssi are not written.
        parcel.writeString(mBeaconUUID.toString());
        parcel.writeIntArray(mProximityHistoryArray);
        parcel.writeInt(mMinor);
        parcel.writeString(mBeaconKey);
        parcel.writeString(serialNumber);
        parcel.writeString(name);
        parcel.writeInt(id);
        parcel.writeInt(mMajor);
        parcel.writeString(customerType);
        parcel.writeString(eddystoneUrl);
        parcel.writeString(eddystoneNID);
        parcel.writeString(eddystoneBID);
        parcel.writeInt(placeId);
        parcel.writeInt(mBias);
        parcel.writeByte((byte) (mIsCampedOn ? 1 : 0));
        parcel.writeString(firmwareVersion);
        parcel.writeString(beaconMeta);
        parcel.writeString(kitType);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
    }

    /**
     * Android's Parcelable machinery uses this to rebuild single instances and arrays of them.
     */
    public static final Creator<MBeacon> CREATOR = new Creator<MBeacon>() {
        @Override
        public MBeacon createFromParcel(Parcel in) {
            return new MBeacon(in);
        }

        @Override
        public MBeacon[] newArray(int size) {
            return new MBeacon[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them; the history array is restored as
     * written, and fields that were not written keep Java defaults.
     */
    protected MBeacon(Parcel in) {
        mBeaconUUID = UUID.fromString(in.readString());
        mProximityHistoryArray = in.createIntArray();
        mMinor = in.readInt();
        mBeaconKey = in.readString();
        serialNumber = in.readString();
        name = in.readString();
        id = in.readInt();
        mMajor = in.readInt();
        customerType = in.readString();
        eddystoneUrl = in.readString();
        eddystoneNID = in.readString();
        eddystoneBID = in.readString();
        placeId = in.readInt();
        mBias = in.readInt();
        mIsCampedOn = in.readByte() != 0;
        firmwareVersion = in.readString();
        beaconMeta = in.readString();
        kitType = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public int getFilteredRssi() {
        return filteredRssi;
    }

    /**
     * Feeds the filter, whose result getFilteredRssi then returns.
     */
    public void addRssi(int rssi){
        if(signalFilter != null) {
            signalFilter.onRange(rssi);
            // Unlike MSBeacon, which recomputes its filtered value on each getFilteredRssi call,
            // this class caches the result, so getFilteredRssi reflects only the most recent
            // addRssi call.
            filteredRssi = signalFilter.calculateRSSI();
        }
    }

    public String getPlaceName() {
        return placeName;
    }
}
