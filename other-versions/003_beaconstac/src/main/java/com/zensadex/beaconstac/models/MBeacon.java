/*
 * Holds a snapshot of one beacon's attributes. It is filled either by copying from an MSBeacon or
 * by reading back a Parcel, so it can be handed to scanner callbacks and passed between Android
 * components. Only RSSI and beaconState can change after construction. Equality and hashing use
 * just the beacon key, so two snapshots of the same beacon taken at different signal strengths
 * compare equal.
 */
package com.zensadex.beaconstac.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * MBeacon is a parcelable copy of the attributes of an {@link MSBeacon}.
 */
public class MBeacon implements Parcelable {

    /**
     * Android's Parcelable machinery finds this field by name and calls it to rebuild instances;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<MBeacon> CREATOR = new Creator<MBeacon>() {
        @Override
        public MBeacon createFromParcel(Parcel source) {
            return new MBeacon(source);
        }

        @Override
        public MBeacon[] newArray(int size) {
            return new MBeacon[size];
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
    private ArrayList<String> tags_names;
    private String placeName;
    private String beaconState;

    /**
     * Reads fields in exactly the order writeToParcel writes them. The Parcel carries no field
     * names, so adding, removing or reordering a field in one method without the other shifts
     * every later value. The boolean comes back from a single byte, where non-zero means true.
     */
    protected MBeacon(Parcel in) {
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
        mIsCampedOn = in.readByte() != 0;
        firmwareVersion = in.readString();
        kitType = in.readString();
        beaconMeta = in.readString();
        tags_names = in.createStringArrayList();
        placeName = in.readString();
        beaconState = in.readString();
    }

    public String getBeaconKey() {
        return mBeaconKey;
    }

    public String getBeaconUUID() {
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

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getKitType() {
        return kitType;
    }

    public String getBeaconMeta() {
        return beaconMeta;
    }

    /**
     * A reading weaker than -85 counts as far: -90 gives true, while exactly -85 gives false. It
     * reads the current RSSI, so a later setRSSI changes the answer.
     */
    public boolean isFar() {
        return getRSSI() < -85;
    }

    public ArrayList<String> getTags() {
        return tags_names;
    }

    public String getPlaceName() {
        return placeName;
    }

    public int getRSSI() {
        return RSSI;
    }

    /**
     * RSSI and beaconState are the only fields with setters, so a held snapshot can be refreshed
     * in place without changing its identity under equals and hashCode.
     */
    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    /**
     * The constructor for MBeacon. Copies all the attributes of the given beacon to the instance.
     *
     * @param beacon {@link MSBeacon} to copy the attributes from
     */
    public MBeacon(MSBeacon beacon) {
        // Copies values from the MSBeacon's getters. The Eddystone NID and BID, firmware version,
        // kit type and meta are not copied and stay null. The tags list is assigned by reference,
        // since MSBeacon.getTags returns its own field, so changes to the list made through either
        // object show in both.
        this.mBeaconUUID = beacon.getBeaconUUID();
        this.mMajor = beacon.getMajor();
        this.mMinor = beacon.getMinor();
        this.mBeaconKey = beacon.getBeaconKey();
        this.mIsCampedOn = beacon.getIsCampedOn();
        this.customerType = beacon.getCustomerType();
        this.eddystoneUrl = beacon.getEddystoneUrl();
        this.name = beacon.getName();
        this.temperature = beacon.getTemperature();
        this.advertisingInterval = beacon.getAdvertisingInterval();
        this.battery = beacon.getBattery();
        this.serialNumber = beacon.getSerialNumber();
        this.latitude = beacon.getLatitude();
        this.longitude = beacon.getLongitude();
        this.txPower = beacon.getTxPower();
        this.id = beacon.getId();
        this.placeId = beacon.getPlaceId();
        this.placeName = beacon.getPlaceName();
        this.tags_names = beacon.getTags();
        this.RSSI = beacon.getRSSI();
        this.beaconState = beacon.getBeaconState();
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

    /**
     * Writes the boolean as one byte, 1 or 0, and the order here must mirror the Parcel
     * constructor. MSBeacon's parcel layout differs, since it leads with distance and adds tag IDs
     * and organization, so a parcel of one cannot be read as the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
        dest.writeStringList(tags_names);
        dest.writeString(placeName);
        dest.writeString(beaconState);
    }

    @Override
    public boolean equals(Object o) {
        // Beacons are equal when their keys match; for example, two snapshots with the same key
        // but RSSI -60 and -90 are equal. Anything that is not an MBeacon, including null, gives
        // false.
        if (o instanceof MBeacon) {
            MBeacon beaconTemp = (MBeacon) o;
            return beaconTemp.getBeaconKey()
                    .equals(this.getBeaconKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals so that equal beacons hash alike; a null key hashes to 0.
        return getBeaconKey() != null ? getBeaconKey().hashCode() : 0;
    }
}
