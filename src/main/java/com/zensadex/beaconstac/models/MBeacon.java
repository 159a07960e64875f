/*
 * Holds a read-only copy of a beacon's identity, metadata and last signal strength, taken from an
 * MSBeacon, and moves it between Android components as a Parcel. The copy constructor pulls each
 * value through MSBeacon's getters, and after that only the RSSI can change, through setRSSI.
 * writeToParcel and the Parcel constructor must handle fields in the same order, and CREATOR links
 * them for the framework. equals and hashCode both rest on the beacon key alone.
 */
package com.zensadex.beaconstac.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.UUID;

public class MBeacon implements Parcelable {

    /**
     * Copied from MSBeacon, where it is built as UUID:major:minor; it is the only field that
     * equals and hashCode look at.
     */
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

    // Eddystone variables
    private String eddystoneUrl;
    private String eddystoneNID;
    private String eddystoneBID;

    // Status
    private boolean mIsCampedOn;
    private int placeId;
    private String kitType;

    // Firmware version
    private String firmwareVersion;

    private String beaconMeta;

    /**
     * Holds the same list object as the source MSBeacon, so changes made through either one show
     * in both.
     */
    private ArrayList<String> tags_names;
    private String placeName;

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
     * A signal below -85 counts as far: -86 is far, while -85 and -60 are not.
     */
    public boolean isFar() {
        return getRSSI() < -85;
    }


    /**
     * Copies values one by one. The Eddystone namespace and instance IDs, firmware version, kit
     * type and meta string are not assigned here, so their getters return null on an object built
     * this way.
     */
    public MBeacon(MSBeacon msBeacon) {

        mBeaconUUID = msBeacon.getBeaconUUID();
        mMajor = msBeacon.getMajor();
        mMinor = msBeacon.getMinor();
        mBeaconKey = msBeacon.getBeaconKey();
        mIsCampedOn = msBeacon.getIsCampedOn();
        customerType = msBeacon.getCustomerType();
        eddystoneUrl = msBeacon.getEddystoneUrl();
        name = msBeacon.getName();
        temperature = msBeacon.getTemperature();
        advertisingInterval = msBeacon.getAdvertisingInterval();
        battery = msBeacon.getBattery();
        serialNumber = msBeacon.getSerialNumber();
        latitude = msBeacon.getLatitude();
        longitude = msBeacon.getLongitude();
        txPower = msBeacon.getTxPower();
        id = msBeacon.getId();
        placeId = msBeacon.getPlaceId();

        placeName = msBeacon.getPlaceName();
        tags_names = msBeacon.getTags();
        RSSI = msBeacon.getRSSI();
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

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back in the same order, so
     * adding, removing or moving a write without the matching read shifts every later field. The
     * UUID is not written, so a copy rebuilt from a parcel has a null getBeaconUUID, though the
     * key still holds the UUID text. The layout differs from MSBeacon's, which adds a distance at
     * the start and an organization at the end.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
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
        // The boolean travels as one byte, 1 or 0, and is read back as true for any nonzero byte.
        parcel.writeByte((byte) (mIsCampedOn ? 1 : 0));
        parcel.writeString(firmwareVersion);
        parcel.writeString(kitType);
        parcel.writeString(beaconMeta);
        // writeStringList also accepts a null list, which createStringArrayList then gives back as
        // null.
        parcel.writeStringList(tags_names);
        parcel.writeString(placeName);

    }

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

    }

    /**
     * The framework calls createFromParcel to rebuild an MBeacon and newArray to make a typed
     * array whose slots start as null.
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
     * Two beacons are equal when their key strings match exactly, case included, so other fields
     * such as RSSI or name play no part.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof MBeacon) {
            MBeacon mb = (MBeacon) obj;
            equal = mb.getBeaconKey().equals(getBeaconKey());
        }
        return equal;
    }

    /**
     * Hashes the same key that equals compares, so equal beacons give equal hashes; a null key
     * hashes to 0.
     */
    @Override
    public int hashCode() {
        return getBeaconKey() != null ? getBeaconKey().hashCode() : 0;
    }
}
