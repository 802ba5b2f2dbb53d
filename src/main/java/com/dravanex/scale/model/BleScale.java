/*
 * A Parcelable description of one scale: MAC, category, whether it supports bow, and location as
 * strings. writeToParcel and the Parcel constructor must read and write the fields in the same
 * order. Adding a field means changing both in step, or every later field is read wrongly.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤的信息
 */
public class BleScale implements Parcelable {
    private String mac;
    /**
     * 秤的类别
     */
    private int scaleCategory;
    /**
     * 是否是 bow 定制版的秤（支持位置、用户id和指示配置）
     */
    private boolean supportBow;
    private String latitude;
    private String longitude;

    public BleScale() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public boolean isSupportBow() {
        return supportBow;
    }

    public void setSupportBow(boolean supportBow) {
        this.supportBow = supportBow;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "BleScale{mac='" + mac + "', scaleCategory=" + scaleCategory + ", supportBow=" + supportBow
                + ", latitude='" + latitude + "', longitude='" + longitude + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mac);
        dest.writeInt(this.scaleCategory);
        // The boolean travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        dest.writeByte(this.supportBow ? (byte) 1 : (byte) 0);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
    }

    protected BleScale(Parcel in) {
        this.mac = in.readString();
        this.scaleCategory = in.readInt();
        this.supportBow = in.readByte() != 0;
        this.latitude = in.readString();
        this.longitude = in.readString();
    }

    /**
     * The Creator Android uses to rebuild BleScale objects and arrays from a Parcel.
     */
    public static final Creator<BleScale> CREATOR = new Creator<BleScale>() {
        @Override
        public BleScale createFromParcel(Parcel source) {
            return new BleScale(source);
        }

        @Override
        public BleScale[] newArray(int size) {
            return new BleScale[size];
        }
    };
}
