/*
 * One class carries both offer kinds and both deal kinds, so many fields are set only for some
 * types. It can travel as a Parcelable, where CREATOR, the Parcel constructor and writeToParcel
 * must agree field by field. It can also travel through Java serialization, since every field is a
 * primitive, a String or an ArrayList of Integer. Identity rests on id alone, so lists and sets
 * match objects by id whatever their other fields hold.
 */
package com.ixdevia.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An offer (CPI install or CPA action) or the user's deal on it. type is set by the app:
 * 0 CPI offer, 1 CPA offer, 2 CPI deal, 3 CPA deal. Two objects are equal when their ids are.
 */
public class CPObject implements Parcelable, Serializable {

    /**
     * Rebuilds instances and arrays from a Parcel when a CPObject is read out of an Intent or
     * Bundle.
     */
    public static final Creator<CPObject> CREATOR = new Creator<CPObject>() {
        @Override
        public CPObject createFromParcel(Parcel in) {
            return new CPObject(in);
        }

        @Override
        public CPObject[] newArray(int size) {
            return new CPObject[size];
        }
    };

    private long id;
    private int type;
    private int status;
    private String title;
    private String descr;
    private String reward;
    private String image;
    private String logo;
    private String point;
    private int category_id;
    private int reqdays;
    private int test;
    private long created;
    /**
     * Flags kept on the object itself; they travel through the Parcel as single bytes.
     */
    private boolean wasOpen;
    private boolean wasIntalled;
    private boolean haslike;
    private String link;
    private int modering;
    private String usersId;
    private String search;
    private String pakage;
    private int checkres;
    private long start;
    private long finish;
    private int actiontype;
    private int installed;
    private int review;
    private long forInstall;
    /**
     * May stay null; both the Parcel and the Serializable path carry null through unchanged.
     */
    private ArrayList<Integer> counties;

    /**
     * Empty object for code that fills the fields through the setters.
     */
    public CPObject() {
    }

    /**
     * Reads the 29 fields in exactly the order writeToParcel writes them; one field out of place
     * shifts every later read and corrupts the rest of the object.
     */
    protected CPObject(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        status = in.readInt();
        title = in.readString();
        descr = in.readString();
        reward = in.readString();
        image = in.readString();
        logo = in.readString();
        point = in.readString();
        category_id = in.readInt();
        reqdays = in.readInt();
        test = in.readInt();
        created = in.readLong();
        // Any non-zero byte is true, matching the 1/0 bytes written for the three flags.
        wasOpen = in.readByte() != 0;
        wasIntalled = in.readByte() != 0;
        haslike = in.readByte() != 0;
        link = in.readString();
        modering = in.readInt();
        usersId = in.readString();
        search = in.readString();
        pakage = in.readString();
        checkres = in.readInt();
        start = in.readLong();
        finish = in.readLong();
        actiontype = in.readInt();
        installed = in.readInt();
        review = in.readInt();
        forInstall = in.readLong();
        // The cast is unchecked: whatever Serializable was written comes back, and a null list
        // comes back as null.
        counties = (ArrayList<Integer>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeString(title);
        dest.writeString(descr);
        dest.writeString(reward);
        dest.writeString(image);
        dest.writeString(logo);
        dest.writeString(point);
        dest.writeInt(category_id);
        dest.writeInt(reqdays);
        dest.writeInt(test);
        dest.writeLong(created);
        // Each boolean is written as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (wasOpen ? 1 : 0));
        dest.writeByte((byte) (wasIntalled ? 1 : 0));
        dest.writeByte((byte) (haslike ? 1 : 0));
        dest.writeString(link);
        dest.writeInt(modering);
        dest.writeString(usersId);
        dest.writeString(search);
        dest.writeString(pakage);
        dest.writeInt(checkres);
        dest.writeLong(start);
        dest.writeLong(finish);
        dest.writeInt(actiontype);
        dest.writeInt(installed);
        dest.writeInt(review);
        dest.writeLong(forInstall);
        // Written last with Java serialization, so the whole list, with its size, follows the
        // fixed-width fields.
        dest.writeSerializable(counties);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Compares id only, not type. A CPI offer and a CPA deal that share an id are equal, so
        // contains, indexOf and remove on a mixed list treat them as the same entry.
        return o instanceof CPObject && ((CPObject) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same as Long.hashCode, which keeps it
        // consistent with equals: id 0x100000002 gives 1 ^ 2 = 3.
        return (int) (id ^ (id >>> 32));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        // Changing id changes equals and hashCode, so take the object out of any HashSet, or out
        // of a HashMap where it is a key, before changing it.
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getReward() {
        return reward;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public int getReqdays() {
        return reqdays;
    }

    public void setReqdays(int reqdays) {
        this.reqdays = reqdays;
    }

    public int getTest() {
        return test;
    }

    public void setTest(int test) {
        this.test = test;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public boolean isWasOpen() {
        return wasOpen;
    }

    public void setWasOpen(boolean wasOpen) {
        this.wasOpen = wasOpen;
    }

    public boolean isWasIntalled() {
        return wasIntalled;
    }

    public void setWasIntalled(boolean wasIntalled) {
        this.wasIntalled = wasIntalled;
    }

    public void setHaslike(boolean haslike) {
        this.haslike = haslike;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getModering() {
        return modering;
    }

    public void setModering(int modering) {
        this.modering = modering;
    }

    public String getUsersId() {
        return usersId;
    }

    public void setUsersId(String usersId) {
        this.usersId = usersId;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getPakage() {
        return pakage;
    }

    public void setPakage(String pakage) {
        this.pakage = pakage;
    }

    public void setCheckres(int checkres) {
        this.checkres = checkres;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setFinish(long finish) {
        this.finish = finish;
    }

    public void setActiontype(int actiontype) {
        this.actiontype = actiontype;
    }

    public void setInstalled(int installed) {
        this.installed = installed;
    }

    public void setReview(int review) {
        this.review = review;
    }

    public void setForInstall(long forInstall) {
        this.forInstall = forInstall;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list show up here.
     */
    public void setCounties(ArrayList<Integer> counties) {
        this.counties = counties;
    }
}
