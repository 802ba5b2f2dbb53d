/*
 * Describes the person being measured. It holds body details for the scale, the user's slot and
 * key on the scale, and an optional IndicateConfig that chooses what the scale shows. calcAge
 * works out whole years from birthday against the device clock. As a Parcelable, its writeToParcel
 * and Parcel constructor list the fields in one shared order and nest IndicateConfig through that
 * class's own Parcelable code.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

/**
 * 测量的用户
 */
public class BleUser implements Parcelable {
    private int athleteType;
    private Date birthday;
    /**
     * 身高，单位 cm
     */
    private int height;
    /**
     * 1 为男，0 为女
     */
    private int gender;
    private String userId;
    private double clothesWeight;
    /**
     * 用户在秤端的位置，未知时为 -1
     */
    private int userIndex = -1;
    /**
     * 用户在秤端的密钥，未知时为 -1
     */
    private int userKey = -1;
    private boolean visitorMode;
    private boolean needSyncUserInfo;
    private IndicateConfig indicateConfig;

    public BleUser() {
    }

    /**
     * 按生日算到今天的周岁
     */
    public int calcAge() {
        // Without a birthday the age is 0, so a caller can't tell a missing birthday from a
        // newborn.
        if (birthday == null) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        // Starts from the difference in calendar years and subtracts one if this year's birthday
        // day number is still ahead; someone born on day 200 of 1990 and checked on day 150 of
        // 2024 gets 34 - 1 = 33.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public void setClothesWeight(double clothesWeight) {
        this.clothesWeight = clothesWeight;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getUserKey() {
        return userKey;
    }

    public void setUserKey(int userKey) {
        this.userKey = userKey;
    }

    public boolean isVisitorMode() {
        return visitorMode;
    }

    public void setVisitorMode(boolean visitorMode) {
        this.visitorMode = visitorMode;
    }

    public boolean isNeedSyncUserInfo() {
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    public IndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    public void setIndicateConfig(IndicateConfig indicateConfig) {
        this.indicateConfig = indicateConfig;
    }

    /**
     * Lists every field except indicateConfig.
     */
    @Override
    public String toString() {
        return "BleUser{userId='" + userId + "', athleteType=" + athleteType + ", birthday=" + birthday
                + ", height=" + height + ", gender=" + gender + ", clothesWeight=" + clothesWeight
                + ", userIndex=" + userIndex + ", userKey=" + userKey + ", visitorMode=" + visitorMode
                + ", needSyncUserInfo=" + needSyncUserInfo + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.athleteType);
        // A null birthday is sent as -1 and comes back as null; any other birthday is sent as
        // epoch milliseconds.
        dest.writeLong(this.birthday == null ? -1 : this.birthday.getTime());
        dest.writeInt(this.height);
        dest.writeInt(this.gender);
        // writeString accepts null, so a missing userId comes back as null.
        dest.writeString(this.userId);
        dest.writeDouble(this.clothesWeight);
        // userIndex and userKey are written unchanged, so the -1 "unknown" marker survives the
        // round trip.
        dest.writeInt(this.userIndex);
        dest.writeInt(this.userKey);
        dest.writeByte(this.visitorMode ? (byte) 1 : (byte) 0);
        dest.writeByte(this.needSyncUserInfo ? (byte) 1 : (byte) 0);
        // writeParcelable records the class name, or a null marker, ahead of the config's own
        // fields, so indicateConfig may be null.
        dest.writeParcelable(this.indicateConfig, flags);
    }

    /**
     * Reads back in writeToParcel's order; changing only one side shifts every field after the
     * change.
     */
    protected BleUser(Parcel in) {
        this.athleteType = in.readInt();
        long time = in.readLong();
        this.birthday = time == -1 ? null : new Date(time);
        this.height = in.readInt();
        this.gender = in.readInt();
        this.userId = in.readString();
        this.clothesWeight = in.readDouble();
        this.userIndex = in.readInt();
        this.userKey = in.readInt();
        this.visitorMode = in.readByte() != 0;
        this.needSyncUserInfo = in.readByte() != 0;
        // IndicateConfig's class loader is passed so that Parcel can find the class named in the
        // stream.
        this.indicateConfig = in.readParcelable(IndicateConfig.class.getClassLoader());
    }

    public static final Creator<BleUser> CREATOR = new Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel source) {
            return new BleUser(source);
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };
}
