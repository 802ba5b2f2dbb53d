/*
 * The user profile written to the scale's User Data service, held as a plain value with Parcelable
 * support. writeToParcel and the Parcel constructor move the same six fields in the same order,
 * and a null birthday is written as a marker value.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 写入秤端 User Data 服务的用户信息
 */
public class UserInfo implements Parcelable {
    private int userIndex;
    private int userKey;
    private Date birthday;
    /**
     * 1 为男，0 为女
     */
    private int gender;
    /**
     * 身高，单位 cm
     */
    private int height;
    /**
     * Database Change Increment，每次修改后变大
     */
    private long changeIncrement;

    public UserInfo(int userIndex, int userKey, Date birthday, int gender, int height, long changeIncrement) {
        this.userIndex = userIndex;
        this.userKey = userKey;
        this.birthday = birthday;
        this.gender = gender;
        this.height = height;
        this.changeIncrement = changeIncrement;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public int getUserKey() {
        return userKey;
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getGender() {
        return gender;
    }

    public int getHeight() {
        return height;
    }

    public long getChangeIncrement() {
        return changeIncrement;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userIndex);
        dest.writeInt(this.userKey);
        // -1 stands for a null birthday; a date exactly one millisecond before the epoch would
        // also read back as null.
        dest.writeLong(this.birthday == null ? -1 : this.birthday.getTime());
        dest.writeInt(this.gender);
        dest.writeInt(this.height);
        dest.writeLong(this.changeIncrement);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a field added on one side must be added
     * at the same position on the other.
     */
    protected UserInfo(Parcel in) {
        this.userIndex = in.readInt();
        this.userKey = in.readInt();
        long time = in.readLong();
        this.birthday = time == -1 ? null : new Date(time);
        this.gender = in.readInt();
        this.height = in.readInt();
        this.changeIncrement = in.readLong();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild UserInfo objects and arrays from a Parcel.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
