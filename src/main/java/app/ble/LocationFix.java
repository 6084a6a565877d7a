/*
 * Parcelable value object for one location fix: latitude, longitude and accuracy as strings, a
 * provider name, a float speed, plus tagId and spare slots that have no getters and travel only
 * through the parcel. writeToParcel and the Parcel constructor must handle the fields in the same
 * order: six strings, then the float. CREATOR rebuilds an instance through the Parcel constructor.
 * That is how a fix survives being put into an Intent extra and read back by a receiver.
 */
package app.ble;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationFix implements Parcelable {
    private String latitude;
    private String longitude;
    private String tagId;
    private String spare;
    private String accuracy;
    private String provider;
    private float speed;

    public LocationFix(){

    }
    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering only one side
     * shifts every later value into the wrong field.
     */
    public LocationFix(Parcel parcel) {
        this.latitude = parcel.readString();
        this.longitude = parcel.readString();
        this.tagId = parcel.readString();
        this.spare = parcel.readString();
        this.accuracy = parcel.readString();
        this.provider = parcel.readString();
        this.speed = parcel.readFloat();
    }

    public LocationFix(String latitude, String longitude, String tagId, String accuracy, String provider, float speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.tagId = tagId;
        // This constructor has no parameter for spare and sets it to "", so it is parceled as an
        // empty string rather than null.
        this.spare = "";
        this.accuracy = accuracy;
        this.provider = provider;
        this.speed = speed;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        // tagId has no getter, so receivers only see it through a parcel round trip;
        // LocationTracker fills it with a UTC timestamp string.
        dest.writeString(tagId);
        dest.writeString(this.spare);
        dest.writeString(this.accuracy);
        dest.writeString(this.provider);
        dest.writeFloat(this.speed);
    }

    /**
     * Raw Creator; createFromParcel delegates to the Parcel constructor, and newArray backs
     * Parcelable array reads.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public LocationFix createFromParcel(Parcel parcel) {
            return new LocationFix(parcel);
        }

        @Override
        public LocationFix[] newArray(int size) {
            return new LocationFix[size];
        }
    };

    public String getLatitude(){
        return latitude;
    }
    public String getLongitude(){
        return longitude;
    }

    /**
     * LocationTracker stores km/h here, already converted from the metres per second that
     * Location.getSpeed reports.
     */
    public float getSpeed() {return speed;}

    public String getAccuracy() {return accuracy;}

    @Override
    public int describeContents() {
        return 0;
    }
    public String getProvider() {
        return provider;
    }


}
