/*
 * Mutable, Parcelable record of one BLE tag: ids, MAC address, firmware and model, battery level,
 * start, end and last-seen times, a sync key and a service UUID. Its fields are public and also
 * have setters and getters, though firmwareVersion has no getter. writeToParcel and the Parcel
 * constructor must keep the same order: four strings, an int, three longs, three strings. macId is
 * stored after the times rather than beside macAddress. A record created with the no-argument
 * constructor has null strings and zero numbers, and Parcel's writeString and readString carry
 * those nulls through.
 */
package app.ble;

import android.os.Parcel;
import android.os.Parcelable;

public class TagRecord implements Parcelable {


    public String tagId;
    public String macAddress;
    public String firmwareVersion;
    public String modelName;
    public int batteryLevel;
    public String macId;
    public long startTime;
    public long endTime;
    public long lastSeenTime;
    public String syncKey;
    public String serviceUuid;
    public TagRecord(){

    }
    /**
     * Reads all eleven values in the exact order writeToParcel writes them. A field added on only
     * one side shifts every later value.
     */
    public TagRecord(Parcel parcel) {
        this.tagId = parcel.readString();
        this.macAddress = parcel.readString();
        this.firmwareVersion = parcel.readString();
        this.modelName = parcel.readString();
        this.batteryLevel = parcel.readInt();
        this.startTime = parcel.readLong();
        this.endTime = parcel.readLong();
        this.lastSeenTime = parcel.readLong();
        // macId follows lastSeenTime in the parcel, so any new field must be inserted at the same
        // position on both sides.
        this.macId = parcel.readString();
        this.syncKey = parcel.readString();
        this.serviceUuid = parcel.readString();
    }

    public int getBatteryLevel(){
        return batteryLevel;
    }
    public String getMacId(){ return macId; }
    public String getMacAddress(){ return macAddress; }
    public String getSyncKey(){ return syncKey; }
    public long getStartTime(){ return startTime; }
    public long getEndTime(){ return endTime; }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getServiceUuid(){ return serviceUuid; }
    public long getLastSeenTime(){ return lastSeenTime; }
    public String getModelName(){ return modelName; }
    public String getTagId(){ return tagId; }

    public void setBatteryLevel(int batteryLevel) {this.batteryLevel = batteryLevel;}
    public void setMacId(String macId) {this.macId = macId;}
    public void setStartTime(long startTime) {this.startTime = startTime;}
    public void setSyncKey(String syncKey) { this.syncKey = syncKey;}
    public void setEndTime(long endTime) {this.endTime = endTime;}
    public void setServiceUuid(String serviceUuid){ this.serviceUuid = serviceUuid; }
    public void setLastSeenTime(long lastSeenTime){ this.lastSeenTime = lastSeenTime; }
    public void setModelName(String modelName){this.modelName = modelName; }
    public void setMacAddress(String macAddress){ this.macAddress = macAddress; }
    public void setTagId(String tagId){ this.tagId = tagId; }
    public void setFirmwareVersion(String firmwareVersion){ this.firmwareVersion = firmwareVersion; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tagId);
        dest.writeString(this.macAddress);
        // firmwareVersion can only be read back through the public field or a parcel round trip.
        dest.writeString(firmwareVersion);
        dest.writeString(this.modelName);
        dest.writeInt(this.batteryLevel);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeLong(this.lastSeenTime);
        dest.writeString(this.macId);
        dest.writeString(this.syncKey);
        dest.writeString(this.serviceUuid);
    }

    /**
     * Raw Creator; createFromParcel builds through the Parcel constructor, and newArray supports
     * reading Parcelable arrays.
     */
    public static final Parcelable.Creator CREATOR = new Creator() {
        @Override
        public TagRecord createFromParcel(Parcel parcel) {
            return new TagRecord(parcel);
        }

        @Override
        public TagRecord[] newArray(int size) {
            return new TagRecord[size];
        }
    };

}
