/*
 * A data holder that travels between screens as a Parcelable. writeToParcel flattens the eight
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order. The public no-argument constructor and the setters let code fill an instance
 * field by field.
 */
package com.ixdevia.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One balance transaction. status: 0 in work, 1 passed, 2 not passed, 3 error; type 0 deposit,
 * else withdrawal; timestamp in Unix seconds; text is the pay system and card.
 */
public class BalanceModel implements Parcelable {

    /**
     * Android uses this to rebuild instances and arrays from a Parcel, for example from Intent
     * extras or a Bundle.
     */
    public static final Creator<BalanceModel> CREATOR = new Creator<BalanceModel>() {
        @Override
        public BalanceModel createFromParcel(Parcel in) {
            return new BalanceModel(in);
        }

        @Override
        public BalanceModel[] newArray(int size) {
            return new BalanceModel[size];
        }
    };

    private String id;
    /**
     * The amount is kept as text, next to its currency, and is never parsed here.
     */
    private String summ;
    private String currency;
    private int status;
    private int type;
    private long timestamp;
    private String campaign;
    private String text;

    public BalanceModel() {
    }

    /**
     * The read order must match writeToParcel exactly. A new field goes at the same position in
     * both, or every later field is read shifted.
     */
    protected BalanceModel(Parcel in) {
        id = in.readString();
        summ = in.readString();
        currency = in.readString();
        status = in.readInt();
        type = in.readInt();
        // Seconds, not milliseconds, so multiply by 1000 before building a Date.
        timestamp = in.readLong();
        campaign = in.readString();
        text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(summ);
        dest.writeString(currency);
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeLong(timestamp);
        dest.writeString(campaign);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSumm() {
        return summ;
    }

    public void setSumm(String summ) {
        this.summ = summ;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getCampaign() {
        return campaign;
    }

    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
