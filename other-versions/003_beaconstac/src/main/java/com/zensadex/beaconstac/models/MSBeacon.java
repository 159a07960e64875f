package com.zensadex.beaconstac.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.beaconstac.DB.BeaconsDB;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Model class representing a beacon object.
 */
@SuppressWarnings("unused")
public class MSBeacon implements Parcelable {

    /**
     * Set only by setDistance or the Parcel constructor; otherwise it stays 0.0.
     */
    private double distance;
    public static final Creator<MSBeacon> CREATOR = new Creator<MSBeacon>() {
        @Override
        public MSBeacon createFromParcel(Parcel source) {
            return new MSBeacon(source);
        }

        @Override
        public MSBeacon[] newArray(int size) {
            return new MSBeacon[size];
        }
    };
    private int mMinor;
    private String mBeaconKey;
    private String name;
    private int RSSI;
    private int temperature;
    private int battery;
    private int advertisingInterval;
    private int txPower;
    private String serialNumber;
    private double latitude;
    private double longitude;
    private int id;
    private String mBeaconUUID;
    private int mMajor;
    private String customerType;
    private String eddystoneUrl;
    private String eddystoneNID;
    private String eddystoneBID;
    private int placeId;
    private boolean mIsCampedOn;
    private String firmwareVersion;
    private String kitType;
    private String beaconMeta;
    private int[] tags;
    private ArrayList<String> tags_names;
    private String placeName;
    private String beaconState;
    private long organization;
    private boolean isIBeaconEnabled;
    private boolean isEddystoneEnabled;

    /**
     * Key is the upper-cased UUID, major and minor joined by colons, e.g. major 100 and minor 7
     * give "<UUID>:100:7". Only identity, camp state, customer type and an empty Eddystone URL are
     * set here; other fields keep their defaults.
     */
    public MSBeacon(UUID uuid, int major, int minor) {
        mBeaconUUID = uuid.toString();
        mMajor = major;
        mMinor = minor;
        mBeaconKey = uuid.toString().toUpperCase() + ":" + major + ":" + minor;
        mIsCampedOn = false;
        customerType = "BSK";
        eddystoneUrl = "";
    }

    public MSBeacon(Context context, UUID uuid, int major, int minor) {
        mBeaconUUID = uuid.toString();
        mMajor = major;
        mMinor = minor;
        // Upper-cased as in the three-argument constructor, since MBeacon.equals compares keys
        // exactly.
        mBeaconKey = uuid.toString().toUpperCase() + ":" + major + ":" + minor;
        BeaconsDB mBDB = BeaconsDB.getInstance(context);
        // A stored record for this UUID, major and minor is required, as the result is
        // dereferenced right away; camp state and customer type are set here rather than copied.
        MSBeacon beacon = mBDB.getBeaconFromMajorMinor(uuid, major, minor);
        mIsCampedOn = false;
        customerType = "BSK";
        eddystoneUrl = beacon.getEddystoneUrl();
        name = beacon.getName();
        RSSI = beacon.getRSSI();
        temperature = beacon.getTemperature();
        advertisingInterval = beacon.getAdvertisingInterval();
        battery = beacon.getBattery();
        serialNumber = beacon.getSerialNumber();
        latitude = beacon.getLatitude();
        longitude = beacon.getLongitude();
        txPower = beacon.getTxPower();
        id = beacon.getId();
        placeId = beacon.getPlaceId();
        isEddystoneEnabled = beacon.isEddystoneEnabled();
        isIBeaconEnabled = beacon.isIBeaconEnabled();
    }

    /**
     * Reads must mirror writeToParcel exactly, from distance first to organization last. The
     * iBeacon and Eddystone flags are not in the parcel and come back false.
     */
    protected MSBeacon(Parcel in) {
        distance = in.readDouble();
        mMinor = in.readInt();
        mBeaconKey = in.readString();
        name = in.readString();
        RSSI = in.readInt();
        temperature = in.readInt();
        battery = in.readInt();
        advertisingInterval = in.readInt();
        txPower = in.readInt();
        serialNumber = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        id = in.readInt();
        mBeaconUUID = in.readString();
        mMajor = in.readInt();
        customerType = in.readString();
        eddystoneUrl = in.readString();
        eddystoneNID = in.readString();
        eddystoneBID = in.readString();
        placeId = in.readInt();
        // The boolean travels as a byte: 1 for true, 0 for false.
        mIsCampedOn = in.readByte() != 0;
        firmwareVersion = in.readString();
        kitType = in.readString();
        beaconMeta = in.readString();
        // A null tags array written by writeIntArray is read back as null.
        tags = in.createIntArray();
        tags_names = in.createStringArrayList();
        placeName = in.readString();
        beaconState = in.readString();
        organization = in.readLong();
    }

    /**
     * Returns unique key of the beacon.
     *
     * @return unique key of the beacon
     */
    public String getBeaconKey() {
        return mBeaconKey;
    }

    /**
     * Returns UUID of the beacon.
     *
     * @return UUID of the beacon
     */
    public String getBeaconUUID() {
        return mBeaconUUID;
    }

    /**
     * Returns major identifier of the beacon.
     *
     * @return major identifier of the beacon
     */
    public int getMajor() {
        return mMajor;
    }

    /**
     * Returns minor identifier of the beacon.
     *
     * @return minor identifier of the beacon
     */
    public int getMinor() {
        return mMinor;
    }

    /**
     * Returns current temperature of the beacon.
     *
     * @return temperature of the beacon
     */
    public int getTemperature() {
        return temperature;
    }

    /**
     * Sets temperature of the beacon.
     *
     * @param temperature temperature of the beacon
     */
    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    /**
     * Returns current battery level of the beacon.
     *
     * @return battery level of the beacon
     */
    public int getBattery() {
        return battery;
    }

    /**
     * Sets battery level of the beacon.
     *
     * @param battery battery level of the beacon
     */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    /**
     * Returns current advertising interval of the beacon.
     *
     * @return advertising interval of the beacon
     */
    public int getAdvertisingInterval() {
        return advertisingInterval;
    }

    /**
     * Sets advertisement interval of the beacon.
     *
     * @param advertisingInterval advertisement interval of the beacon
     */
    public void setAdvertisingInterval(int advertisingInterval) {
        this.advertisingInterval = advertisingInterval;
    }

    /**
     * Returns current TX power of the beacon.
     *
     * @return TX power of the beacon
     */
    public int getTxPower() {
        return txPower;
    }

    /**
     * Sets TX power of the beacon.
     *
     * @param txPower TX power of the beacon
     */
    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    /**
     * Returns current serial number of the beacon.
     *
     * @return serial number of the beacon
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Sets serial number of the beacon.
     *
     * @param serialNumber serial number of the beacon
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Returns latitude of the beacon.
     *
     * @return latitude of the beacon
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Sets latitude of the beacon's location.
     *
     * @param latitude latitude of the beacon
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Returns longitude of the beacon.
     *
     * @return longitude of the beacon
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Sets longitude of the beacon's location.
     *
     * @param longitude longitude of the beacon
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns name of the beacon as added on the dashboard.
     *
     * @return name of the beacon
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name of the beacon as added on the dashboard.
     *
     * @param name name of the beacon
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns database primary key of the beacon.
     *
     * @return beacon's primary key
     */
    public int getId() {
        return id;
    }

    /**
     * Sets beacon's primary key.
     *
     * @param id beacon's primary key
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Must always return "BSK" for BeaconStac beacons.
     *
     * @return customer type of the beacon
     */
    public String getCustomerType() {
        return customerType;
    }

    /**
     * Sets customer type of the beacon.
     *
     * @param customerType customer type of the beacon
     */
    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    /**
     * Returns Eddystone URL of the beacon.
     *
     * @return Eddystone URL of the beacon
     */
    public String getEddystoneUrl() {
        return eddystoneUrl;
    }

    /**
     * Sets Eddystone URL of the beacon.
     *
     * @param eddystoneUrl Eddystone URL of the beacon
     */
    public void setEddystoneUrl(String eddystoneUrl) {
        this.eddystoneUrl = eddystoneUrl;
    }

    /**
     * Returns Eddystone namespace identifier.
     *
     * @return Eddystone namespace identifier
     */
    public String getNID() {
        return eddystoneNID;
    }

    /**
     * Sets Eddystone namespace identifier.
     *
     * @param NID Eddystone namespace identifier
     */
    public void setNID(String NID) {
        this.eddystoneNID = NID;
    }

    /**
     * Returns Eddystone beacon identifier.
     *
     * @return Eddystone beacon identifier
     */
    public String getBID() {
        return eddystoneBID;
    }

    /**
     * Sets Eddystone beacon identifier.
     *
     * @param BID Eddystone beacon identifier
     */
    public void setBID(String BID) {
        this.eddystoneBID = BID;
    }

    /**
     * Returns identifier of the {@link MSPlace} that the beacon is added in.
     *
     * @return identifier of the MSPlace that the beacon is added in
     */
    public int getPlaceId() {
        return placeId;
    }

    /**
     * Saves the place identifier that the beacon is added in.
     *
     * @param placeId identifier of the corresponding MSPlace
     */
    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    /**
     * Returns a boolean denoting whether the Beaconstac SDK is currently camped on the beacon.
     */
    public boolean getIsCampedOn() {
        return mIsCampedOn;
    }

    /**
     * Sets a boolean denoting whether the Beaconstac SDK is currently camped on the beacon.
     *
     * @param isCampedOn a boolean denoting whether the Beaconstac SDK is currently camped on the beacon
     */
    public void setIsCampedOn(boolean isCampedOn) {
        this.mIsCampedOn = isCampedOn;
    }

    /**
     * Returns the current firmware version from the beacon.
     *
     * @return current firmware version
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Sets the current firmware version from the beacon.
     *
     * @param firmwareVersion current firmware version
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Sets the kit type for this beacon.
     *
     * @param kitType kit type
     */
    public void setKitType(String kitType) {
        this.kitType = kitType;
    }

    /**
     * Returns the kit type for this beacon.
     *
     * @return kit type
     */
    public String getKitType() {
        return kitType;
    }

    /**
     * Sets the beacon meta for this beacon.
     *
     * @param meta beacon meta in JSON format
     */
    public void setBeaconMeta(String meta) {
        this.beaconMeta = meta;
    }

    /**
     * Returns the beacon meta for this beacon.
     *
     * @return beacon meta in JSON format
     */
    public String getBeaconMeta() {
        return beaconMeta;
    }

    /**
     * Returns a boolean denoting whether the signal from this beacon is weak.
     */
    public boolean isFar() {
        // The cutoff is -85: an RSSI of -86 counts as far, -85 and stronger do not.
        return (getRSSI() < -85);
    }

    /**
     * Clears the camped-on state of the beacon.
     */
    public void reset() {
        // Only the camped-on flag is cleared; RSSI, distance and other readings are kept.
        mIsCampedOn = false;
    }

    /**
     * This is a helper method to be used by the SDK.
     * The caller shouldn't need to set the array of tags manually.
     */
    public void setTagIDs(ArrayList<Integer> tagsInt) {
        // Unboxes into a new array, so later changes to the passed list do not reach this beacon;
        // a null element throws NullPointerException on unboxing.
        tags = new int[tagsInt.size()];
        for (int i = 0; i < tagsInt.size(); i++) {
            tags[i] = tagsInt.get(i);
        }

    }

    /**
     * Returns the array of tag identifiers of this beacon.
     *
     * @return tag identifiers of this beacon
     */
    public ArrayList<Integer> getTagIDs() {
        // Builds a new list on each call, so callers may change it. The tags array must be
        // non-null, set by setTagIDs or a parcel, or this loop throws.
        ArrayList<Integer> tagIDs = new ArrayList<Integer>();
        for (int i : tags) {
            tagIDs.add(i);
        }
        return tagIDs;
    }

    /**
     * Sets the array of tags added on the dashboard.
     *
     * @param tags array of string tag names
     */
    public void setTags(ArrayList<String> tags) {
        // Stores the caller's list itself; MBeacon copies made later share the same list.
        this.tags_names = tags;
    }

    /**
     * Returns the array of tags added on the dashboard.
     *
     * @return array of tag names
     */
    public ArrayList<String> getTags() {
        return tags_names;
    }

    /**
     * Sets name of the place where the beacon is added. (Read-only, caller should not call this method.)
     *
     * @param placeName name of the place where the beacon is added
     */
    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    /**
     * Returns name of the place where the beacon is added.
     *
     * @return name of the place where the beacon is added
     */
    public String getPlaceName() {
        return placeName;
    }

    /**
     * Sets the organization id for the beacon.
     */
    public void setOrganization(long organization) {
        this.organization = organization;
    }

    /**
     * Returns the organization id for the beacon.
     *
     * @return organization id
     */
    public long getOrganization() {
        return organization;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setIBeaconEnabled(boolean IBeaconEnabled) {
        isIBeaconEnabled = IBeaconEnabled;
    }

    public boolean isIBeaconEnabled() {
        return isIBeaconEnabled;
    }

    public boolean isEddystoneEnabled() {
        return isEddystoneEnabled;
    }

    public void setEddystoneEnabled(boolean eddystoneEnabled) {
        isEddystoneEnabled = eddystoneEnabled;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    public String getBeaconState() {
        return beaconState;
    }

    public void setBeaconState(String beaconState) {
        this.beaconState = beaconState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the parcel format read by the Parcel constructor; change both
        // together. The iBeacon and Eddystone flags are not written.
        dest.writeDouble(distance);
        dest.writeInt(mMinor);
        dest.writeString(mBeaconKey);
        dest.writeString(name);
        dest.writeInt(RSSI);
        dest.writeInt(temperature);
        dest.writeInt(battery);
        dest.writeInt(advertisingInterval);
        dest.writeInt(txPower);
        dest.writeString(serialNumber);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(id);
        dest.writeString(mBeaconUUID);
        dest.writeInt(mMajor);
        dest.writeString(customerType);
        dest.writeString(eddystoneUrl);
        dest.writeString(eddystoneNID);
        dest.writeString(eddystoneBID);
        dest.writeInt(placeId);
        dest.writeByte((byte) (mIsCampedOn ? 1 : 0));
        dest.writeString(firmwareVersion);
        dest.writeString(kitType);
        dest.writeString(beaconMeta);
        dest.writeIntArray(tags);
        dest.writeStringList(tags_names);
        dest.writeString(placeName);
        dest.writeString(beaconState);
        dest.writeLong(organization);
    }

}
