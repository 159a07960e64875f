/*
 * Holds a mutable beacon record: its iBeacon identity (UUID, major, minor and a key built from
 * them), metadata such as name, place, tags and location, Eddystone data, and live readings such
 * as RSSI and distance. One constructor builds a bare record from the identity alone, while the
 * other also looks up the stored copy in BeaconsDB and copies its metadata in. Setters fill in the
 * rest. writeToParcel and the Parcel constructor carry a subset of the fields across Android
 * components in one fixed order. MBeacon is built from an instance of this class through its
 * getters.
 */
package com.zensadex.beaconstac.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.beaconstac.DB.BeaconsDB;

import java.util.ArrayList;
import java.util.UUID;

/**
 * No equals or hashCode is defined, so two instances with the same key are equal only if they are
 * the same object; MBeacon is the type that compares by key.
 */
public class MSBeacon implements Parcelable {

    private String mBeaconKey;
    private int mMinor;
    private int mMajor;
    private UUID mBeaconUUID;

    private String name;
    private int id;
    private String serialNumber;
    private String customerType;

    private int RSSI;
    private int battery;
    private int temperature;
    private int advertisingInterval;
    private int txPower;

    private double latitude;
    private double longitude;

    private long organization;
    private double distance;

    // Eddystone variables
    private String eddystoneUrl;
    private String eddystoneNID;
    private String eddystoneBID;

    // Status
    private boolean mIsCampedOn;
    private boolean isEddystoneEnabled;
    private boolean isIBeaconEnabled;
    private int placeId;
    private String kitType;

    /**
     * Tag IDs start as an empty list, so getTagIDs is non-null until setTagIDs is passed null. Tag
     * names in tags_names start as null and have no such default.
     */
    private ArrayList<Integer> tags = new ArrayList<>();
    private ArrayList<String> tags_names;
    private String placeName;

    // Firmware version
    private String firmwareVersion;

    private String beaconMeta;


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

    public void setIsCampedOn(boolean campedOn) {
        mIsCampedOn = campedOn;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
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

    /**
     * Uses the same threshold as MBeacon: an RSSI of -86 is far, and -85 is not.
     */
    public boolean isFar() {
        return getRSSI() < -85;
    }

    /**
     * Builds the identity from the arguments, then takes metadata from the record BeaconsDB
     * returns for the same UUID, major and minor.
     */
    public MSBeacon(Context context, UUID beaconUUID, int major, int minor) {
        mBeaconUUID = beaconUUID;
        mMajor = major;
        mMinor = minor;
        // The key has the form uuid:major:minor, so major 1 and minor 2 give the UUID text
        // followed by ":1:2". The UUID text is uppercased, as in the three-argument constructor,
        // since MBeacon.equals compares keys case-sensitively.
        mBeaconKey = beaconUUID.toString().toUpperCase() + ":" + major + ":" + minor;
        // The looked-up record supplies the name, URL, serial number, location, readings, IDs and
        // enabled flags below. Tags, place name, Eddystone IDs, firmware version, kit type, meta
        // string and organization are not copied and keep their defaults.
        MSBeacon msBeacon = BeaconsDB.getInstance(context).getBeaconFromMajorMinor(beaconUUID, major, minor);
        // Camped state and customer type are set here rather than copied, so they match the
        // three-argument constructor.
        mIsCampedOn = false;
        customerType = "BSK";
        eddystoneUrl = msBeacon.getEddystoneUrl();
        name = msBeacon.getName();
        // RSSI comes from the stored record too, so it holds the saved value until setRSSI
        // supplies a live one.
        RSSI = msBeacon.getRSSI();
        temperature = msBeacon.getTemperature();
        advertisingInterval = msBeacon.getAdvertisingInterval();
        battery = msBeacon.getBattery();
        serialNumber = msBeacon.getSerialNumber();
        latitude = msBeacon.getLatitude();
        longitude = msBeacon.getLongitude();
        txPower = msBeacon.getTxPower();
        id = msBeacon.getId();
        placeId = msBeacon.getPlaceId();
        isEddystoneEnabled = msBeacon.isEddystoneEnabled();
        isIBeaconEnabled = msBeacon.isIBeaconEnabled();
    }

    public MSBeacon(UUID beaconUUID, int major, int minor) {
        mBeaconUUID = beaconUUID;
        mMajor = major;
        mMinor = minor;
        // Uppercased UUID text, so the same UUID gives the same key as the Context constructor's.
        mBeaconKey = beaconUUID.toString().toUpperCase() + ":" + major + ":" + minor;
        mIsCampedOn = false;
        customerType = "BSK";
        // The URL starts as an empty string rather than null. Fields not set here keep their Java
        // default (null, 0, 0.0 or false), apart from the empty tag-ID list.
        eddystoneUrl = "";
    }

    /**
     * Clears only the camped-on flag; readings, distance and metadata are left as they are.
     */
    public void reset() {
        mIsCampedOn = false;
    }

    /**
     * Keeps the caller's list object, so later changes to that list show here.
     */
    public void setTagIDs(ArrayList<Integer> tags) {
        this.tags = tags;
    }

    public ArrayList<Integer> getTagIDs() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags_names = tags;
    }

    public ArrayList<String> getTags() {
        return tags_names;
    }

    public void setPlaceName(String name) {
        this.placeName = name;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setOrganization(long organization) {
        this.organization = organization;
    }

    public long getOrganization() {
        return organization;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Distance is stored as given; nothing in this class derives it from RSSI or txPower.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setIBeaconEnabled(boolean isIBeaconEnabled) {
        this.isIBeaconEnabled = isIBeaconEnabled;
    }

    public boolean isIBeaconEnabled() {
        return isIBeaconEnabled;
    }

    public boolean isEddystoneEnabled() {
        return isEddystoneEnabled;
    }

    public void setEddystoneEnabled(boolean isEddystoneEnabled) {
        this.isEddystoneEnabled = isEddystoneEnabled;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes distance first and organization last, with the other fields in the same order as
     * MBeacon; the Parcel constructor must read in exactly this order. The UUID, tag IDs and both
     * enabled flags are not written, so a rebuilt object has a null UUID, an empty tag-ID list and
     * both flags false.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeDouble(distance);
        parcel.writeInt(mMinor);
        parcel.writeString(mBeaconKey);
        parcel.writeString(name);
        parcel.writeInt(RSSI);
        parcel.writeInt(temperature);
        parcel.writeInt(battery);
        parcel.writeInt(advertisingInterval);
        parcel.writeInt(txPower);
        parcel.writeString(serialNumber);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeInt(id);
        parcel.writeInt(mMajor);
        parcel.writeString(customerType);
        parcel.writeString(eddystoneUrl);
        parcel.writeString(eddystoneNID);
        parcel.writeString(eddystoneBID);
        parcel.writeInt(placeId);
        // Written as one byte, 1 or 0, and read back as true for any nonzero value.
        parcel.writeByte((byte) (mIsCampedOn ? 1 : 0));
        parcel.writeString(firmwareVersion);
        parcel.writeString(kitType);
        parcel.writeString(beaconMeta);
        parcel.writeStringList(tags_names);
        parcel.writeString(placeName);
        parcel.writeLong(organization);

    }

    /**
     * Field initializers still run before this body, which is why the tag-ID list comes back empty
     * rather than null.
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
        mMajor = in.readInt();
        customerType = in.readString();
        eddystoneUrl = in.readString();
        eddystoneNID = in.readString();
        eddystoneBID = in.readString();
        placeId = in.readInt();
        mIsCampedOn = in.readByte() != 0;
        firmwareVersion = in.readString();
        kitType = in.readString();
        beaconMeta = in.readString();
        // A null tag-name list written by writeStringList comes back as null here.
        tags_names = in.createStringArrayList();
        placeName = in.readString();
        organization = in.readLong();
    }

    /**
     * The framework uses this to rebuild an MSBeacon from a parcel, or to make a typed array whose
     * slots start as null.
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


}
