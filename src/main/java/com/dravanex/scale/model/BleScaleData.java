/*
 * Carries one measurement as mutable fields: weight, time, the two impedance readings, a
 * completeness flag, height, height mode and heart rate. As a Parcelable it can be passed between
 * Android components. writeToParcel and the Parcel constructor must handle the same fields in the
 * same order, because a Parcel stores no field names and one shifted read corrupts every field
 * after it. CREATOR is what Android calls to rebuild an instance.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 一次测量的数据
 */
public class BleScaleData implements Parcelable {
    private double weight;
    private Date measureTime;
    /**
     * 100KHz 阻抗
     */
    private int resistance100;
    /**
     * 50KHz 阻抗
     */
    private int resistance50;
    /**
     * 本次测量是否有完整的阻抗测量
     */
    private boolean complete;
    private double height;
    private int heightMode;
    private int heartRate;

    public BleScaleData() {
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public int getResistance100() {
        return resistance100;
    }

    public void setResistance100(int resistance100) {
        this.resistance100 = resistance100;
    }

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public int getHeightMode() {
        return heightMode;
    }

    public void setHeightMode(int heightMode) {
        this.heightMode = heightMode;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.weight);
        // A null measureTime is written as -1, the one value the constructor turns back into null;
        // any other time is written as epoch milliseconds.
        dest.writeLong(this.measureTime == null ? -1 : this.measureTime.getTime());
        dest.writeInt(this.resistance100);
        dest.writeInt(this.resistance50);
        // The boolean travels as a single byte, 1 or 0, and the constructor reads any nonzero byte
        // as true.
        dest.writeByte(this.complete ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.height);
        dest.writeInt(this.heightMode);
        dest.writeInt(this.heartRate);
    }

    /**
     * Reads in exactly writeToParcel's order: double, long, int, int, byte, double, int, int.
     */
    protected BleScaleData(Parcel in) {
        this.weight = in.readDouble();
        long time = in.readLong();
        this.measureTime = time == -1 ? null : new Date(time);
        this.resistance100 = in.readInt();
        this.resistance50 = in.readInt();
        this.complete = in.readByte() != 0;
        this.height = in.readDouble();
        this.heightMode = in.readInt();
        this.heartRate = in.readInt();
    }

    /**
     * Android calls createFromParcel to rebuild one instance and newArray to allocate a typed
     * array filled with nulls.
     */
    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel source) {
            return new BleScaleData(source);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };
}
