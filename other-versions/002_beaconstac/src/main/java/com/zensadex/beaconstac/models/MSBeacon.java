/*
 * Tracks one beacon identified by UUID, major and minor, with metadata set either from a database
 * lookup or through setters. Each received RSSI can take two routes: addBeaconState pushes it into
 * a five-slot, newest-first history that isFar reads, and addRssi feeds a running-average filter
 * that getFilteredRssi queries live. reset clears the bias and camped state but leaves the
 * history. Equality and hashing use only the case-insensitive key, and the object is written to
 * and read from a Parcel in one fixed field order; MBeacon is built by copying from it.
 */
package com.zensadex.beaconstac.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.beaconstac.DB.BeaconsDB;
import com.zensadex.beaconstac.filters.RunningAverageFilter;
import com.zensadex.beaconstac.filters.SignalFilter;

import java.util.UUID;

/**
 * Helper Class for a beacon
 */

public class MSBeacon implements Parcelable {

    /**
     * History length; addBeaconState shifts across all five slots and isFar reads the first three.
     */
    private final int mProximityArrayCapacity = 5;
    /**
     * Created per instance by the field initializer, including on unparcelling, so filter state
     * never travels in a Parcel.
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

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getAdvertisingInterval() {
        return advertisingInterval;
    }

    public void setAdvertisingInterval(int advertisingInterval) {
        this.advertisingInterval = advertisingInterval;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getEddystoneUrl() {
        return eddystoneUrl;
    }

    public void setEddystoneUrl(String eddystoneUrl) {
        this.eddystoneUrl = eddystoneUrl;
    }

    public String getNID() {
        return eddystoneNID;
    }

    public void setNID(String NID) {
        this.eddystoneNID = NID;
    }

    public String getBID() {
        return eddystoneBID;
    }

    public void setBID(String BID) {
        this.eddystoneBID = BID;
    }

    public int getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public boolean getIsCampedOn() {
        return mIsCampedOn;
    }

    public void setIsCampedOn(boolean mIsCampedOn) {
        this.mIsCampedOn = mIsCampedOn;
    }

    public int getBias() {
        return mBias;
    }

    public void setBias(int mBias) {
        this.mBias = mBias;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Returns the placeholder 1 until addBeaconState has stored a non-zero reading.
     */
    public int getLatestRSSI() {
        return mProximityHistoryArray[0];
    }

    public void setKitType(String kitType) {
        this.kitType = kitType;
    }

    public String getKitType() {
        return kitType;
    }

    public void setBeaconMeta(String beaconMeta) {
        this.beaconMeta = beaconMeta;
    }

    public String getBeaconMeta() {
        return beaconMeta;
    }

    public void addBeaconState(int currentRSSIValue)
    {
        // Shift the history by one, dropping the oldest element, and put the new value at the head.
        // Zero readings are ignored.

        if (currentRSSIValue == 0)
        {
            // Because zeros are dropped here, a zero never enters the history through this path,
            // although isFar would count it as far.
            return;
        }

        // Walks from the tail so each slot is copied before it is overwritten; e.g. [-60, -65, 1,
        // 1, 1] plus -70 becomes [-70, -60, -65, 1, 1].
        for (int i=(mProximityArrayCapacity - 1); i>0; i--)
        {
            mProximityHistoryArray[i] = mProximityHistoryArray[i - 1];
        }
        mProximityHistoryArray[0] = currentRSSIValue;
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
            // The bias shifts the cutoff: with mBias -10 it is -80, so readings of -85 and -82 in
            // two of the three newest slots return true, and placeholder 1s never count.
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
     * Linear scan for the first index holding value, returning -1 if there is none.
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

    public void reset()
    {
        // Reset bias and camped_on state to 0 and false
        this.mBias = 0;
        // History and metadata are untouched, so a later isFar call uses the same readings against
        // the unbiased cutoff of -90.
        this.mIsCampedOn = false;
    }

    /**
     * Key has the form "<UUID>:major:minor", e.g. "<UUID>:100:7", upper-cased as in the other
     * constructor. The stored lookup result is used without a check, so the database must hold a
     * matching beacon.
     */
    public MSBeacon(Context context, UUID beaconUUID, int majorValue, int minorValue) {
        this.mBeaconUUID = beaconUUID;
        this.mMajor = majorValue;
        this.mMinor = minorValue;
        this.mBeaconKey = beaconUUID.toString().toUpperCase() + ":" + majorValue + ":" + minorValue ;

        // The lookup supplies only metadata; identity and key come from the arguments.
        MSBeacon msBeacon = BeaconsDB.getInstance(context).getBeaconFromMajorMinor(beaconUUID, majorValue, minorValue);

        // Five placeholder 1s mark empty slots; getLatestRSSI and isFar read them until readings
        // arrive.
        this.mProximityHistoryArray = new int[mProximityArrayCapacity];

        for (int i=0; i<=(mProximityArrayCapacity - 1); i++)
        {
            this.mProximityHistoryArray[i] = 1;
        }

        this.mBias = 0;
        this.mIsCampedOn = false;

        // Bias, camped state and customer type are fixed defaults rather than values from the
        // stored beacon; firmware version, kit type, meta, Eddystone IDs and place name stay null.
        this.customerType = "BSK";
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
    }

    /**
     * Builds a beacon with no database access: only the key, placeholder history, default bias and
     * camped state, customer type "BSK" and an empty Eddystone URL are set, while numeric metadata
     * stays 0 and other strings stay null until setters run.
     */
    public MSBeacon(UUID beaconUUID, int majorValue, int minorValue) {
        this.mBeaconUUID = beaconUUID;
        this.mMajor = majorValue;
        this.mMinor = minorValue;
        // Same key format as the other constructor, with the UUID upper-cased, so keys built
        // either way compare alike.
        this.mBeaconKey = beaconUUID.toString().toUpperCase() + ":" + majorValue + ":" + minorValue;

        this.mProximityHistoryArray = new int[mProximityArrayCapacity];

        for (int i=0; i<=(mProximityArrayCapacity - 1); i++) 
        {
            this.mProximityHistoryArray[i] = 1;
        }

        this.mBias = 0;
        this.mIsCampedOn = false;

        this.customerType = "BSK";
        this.eddystoneUrl = "";
    }

    /**
     * Compares beacon keys only, ignoring case, so history and other fields do not affect
     * equality; the hash is taken of the upper-cased key to match.
     */
    @Override
    public boolean equals(Object object) {
        if(!(object instanceof  MSBeacon)) return false;
        MSBeacon b2 = (MSBeacon)object;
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
        // The order here must mirror the Parcel constructor read for read, and mBeaconUUID must be
        // set. Temperature, battery, advertising interval, transmit power and place name are not
        // written, so they come back as 0 or null.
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
     * Android uses this to recreate beacons and arrays of beacons from a Parcel.
     */
    public static final Creator<MSBeacon> CREATOR = new Creator<MSBeacon>() {
        @Override
        public MSBeacon createFromParcel(Parcel in) {
            return new MSBeacon(in);
        }

        @Override
        public MSBeacon[] newArray(int size) {
            return new MSBeacon[size];
        }
    };

    protected MSBeacon(Parcel in) {
        mBeaconUUID = UUID.fromString(in.readString());
        // The history is restored as written, so readings and placeholders survive the round trip;
        // the filter state does not.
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
        // Computed from the filter on each call; the fallback of -100 equals SignalFilter.BAD_SIG.
        return signalFilter == null ?-100: signalFilter.calculateRSSI();
    }

    public void addRssi(int rssi){
        // Feeds only the filter; the history that isFar reads changes only through addBeaconState.
        if(signalFilter != null)
            signalFilter.onRange(rssi);
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceName() {
        return placeName;
    }
}
