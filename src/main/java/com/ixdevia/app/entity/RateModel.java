/*
 * Rating row that can travel in a Bundle or Intent: writeToParcel and the Parcel constructor
 * handle the same four fields, and CREATOR rebuilds instances on the receiving side.
 */
package com.ixdevia.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the user rating: nickname, position and avatar path.
 */
public class RateModel implements Parcelable {

    /**
     * Android looks up this public static field by name to unparcel RateModel objects; newArray
     * serves arrays of them.
     */
    public static final Creator<RateModel> CREATOR = new Creator<RateModel>() {
        @Override
        public RateModel createFromParcel(Parcel in) {
            return new RateModel(in);
        }

        @Override
        public RateModel[] newArray(int size) {
            return new RateModel[size];
        }
    };

    private long id;
    private String nickname;
    private String rate;
    private String logo;

    public RateModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes (long id, then nickname, rate, logo);
     * changing one side without the other mixes up the fields.
     */
    protected RateModel(Parcel in) {
        id = in.readLong();
        nickname = in.readString();
        rate = in.readString();
        logo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(nickname);
        dest.writeString(rate);
        dest.writeString(logo);
    }

    @Override
    public int describeContents() {
        // 0 because nothing written is a file descriptor.
        return 0;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
