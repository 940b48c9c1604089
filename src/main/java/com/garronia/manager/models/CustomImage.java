/*
 * Holds the URLs of one image at small, medium, large and original sizes, read from the JSON keys
 * "s", "m", "l" and "o", and can be written to and read back from a Parcel.
 */
package com.garronia.manager.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CustomImage implements Parcelable {
    public String smallURL ;
    public String mediumURL ;
    public String hdURL ;
    public String originalURL ;

    /**
     * Returns null for null input; for a missing key, optString gives an empty string rather than
     * null.
     */
    public static CustomImage convertToObject( JSONObject jsonObject ) {
        if (jsonObject == null) {
            return null ;
        }
        CustomImage customImage = new CustomImage() ;
        customImage.smallURL = jsonObject.optString("s") ;
        customImage.mediumURL = jsonObject.optString("m") ;
        customImage.hdURL = jsonObject.optString("l") ;
        customImage.originalURL = jsonObject.optString("o") ;
        return customImage ;
    }

    public CustomImage() {

    }

    /**
     * Reads the four strings in the same order that writeToParcel writes them, so the two methods
     * must change together.
     */
    public CustomImage( Parcel in ) {
        smallURL = in.readString();
        mediumURL = in.readString();
        hdURL = in.readString();
        originalURL = in.readString();
    }

    public static final Creator<CustomImage> CREATOR = new Creator<CustomImage>() {
        @Override
        public CustomImage createFromParcel( Parcel in ) {
            return new CustomImage(in);
        }

        @Override
        public CustomImage[] newArray(int size) {
            return new CustomImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel parcel, int i) {
        parcel.writeString(smallURL);
        parcel.writeString(mediumURL);
        parcel.writeString(hdURL);
        parcel.writeString(originalURL);
    }
}
