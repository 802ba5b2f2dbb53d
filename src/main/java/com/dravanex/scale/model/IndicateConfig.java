/*
 * Holds five on/off choices for what the scale shows a user: weight is on by default and the rest
 * are off. All five are parcelled together as one boolean array.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤端给用户显示哪些指标，发送时每项占一位
 */
public class IndicateConfig implements Parcelable {
    private boolean showWeight = true;
    private boolean showBmi;
    private boolean showBodyFat;
    private boolean showMuscle;
    private boolean showWater;

    public IndicateConfig() {
    }

    public boolean isShowWeight() {
        return showWeight;
    }

    public void setShowWeight(boolean showWeight) {
        this.showWeight = showWeight;
    }

    public boolean isShowBmi() {
        return showBmi;
    }

    public void setShowBmi(boolean showBmi) {
        this.showBmi = showBmi;
    }

    public boolean isShowBodyFat() {
        return showBodyFat;
    }

    public void setShowBodyFat(boolean showBodyFat) {
        this.showBodyFat = showBodyFat;
    }

    public boolean isShowMuscle() {
        return showMuscle;
    }

    public void setShowMuscle(boolean showMuscle) {
        this.showMuscle = showMuscle;
    }

    public boolean isShowWater() {
        return showWater;
    }

    public void setShowWater(boolean showWater) {
        this.showWater = showWater;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order weight, BMI, body fat, muscle, water is the contract with the constructor
        // below, and it matches the bits 0 to 4 that WspCommandSender builds; a new flag has to be
        // added to this array, to the indexed reads and to that bit layout together.
        dest.writeBooleanArray(new boolean[]{showWeight, showBmi, showBodyFat, showMuscle, showWater});
    }

    protected IndicateConfig(Parcel in) {
        // createBooleanArray returns an array of whatever length was written, and the reads below
        // expect at least five entries.
        boolean[] values = in.createBooleanArray();
        this.showWeight = values[0];
        this.showBmi = values[1];
        this.showBodyFat = values[2];
        this.showMuscle = values[3];
        this.showWater = values[4];
    }

    public static final Creator<IndicateConfig> CREATOR = new Creator<IndicateConfig>() {
        @Override
        public IndicateConfig createFromParcel(Parcel source) {
            return new IndicateConfig(source);
        }

        @Override
        public IndicateConfig[] newArray(int size) {
            return new IndicateConfig[size];
        }
    };
}
