/*
 * Holds what a connected scale reports about itself, its category, unit, BLE version and scale
 * version, as plain int fields with setters.
 */
package com.dravanex.scale.model;

/**
 * 连接后秤端报告的信息
 */
public class ScaleInfo {
    /**
     * Every field starts at 0 until it is set, so a 0 can't be told apart from a value the scale
     * never reported.
     */
    private int scaleCategory;
    private int scaleUnit;
    private int bleVersion;
    private int scaleVersion;

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }
}
