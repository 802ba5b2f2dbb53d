/*
 * One user slot on the scale, given by its index and key, carried between components as a
 * Parcelable.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤端的一个用户：位置和密钥
 */
public class VisitUser implements Parcelable {
    private int userIndex;
    private int key;

    public VisitUser(int userIndex, int key) {
        this.userIndex = userIndex;
        this.key = key;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public int getKey() {
        return key;
    }

    @Override
    public String toString() {
        // Prints both fields, including the key.
        return "VisitUser{userIndex=" + userIndex + ", key=" + key + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userIndex);
        dest.writeInt(this.key);
    }

    /**
     * Reads the two ints in the order writeToParcel wrote them; swapping either side would
     * exchange index and key.
     */
    protected VisitUser(Parcel in) {
        this.userIndex = in.readInt();
        this.key = in.readInt();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances and arrays.
     */
    public static final Creator<VisitUser> CREATOR = new Creator<VisitUser>() {
        @Override
        public VisitUser createFromParcel(Parcel source) {
            return new VisitUser(source);
        }

        @Override
        public VisitUser[] newArray(int size) {
            return new VisitUser[size];
        }
    };
}
