/*
 * Holds a scale's display settings as plain mutable fields: scaleUnit starts at 1, which is kg by
 * the code list above it, and lightInterval starts at 0x10.
 */
package com.dravanex.scale.model;

/**
 * 秤的设置：单位和背光时长
 */
public class BleScaleConfig {
    /**
     * 1 kg，2 lb，4 斤，8 st
     */
    private int scaleUnit = 1;
    private int lightInterval = 0x10;

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public int getLightInterval() {
        return lightInterval;
    }

    public void setLightInterval(int lightInterval) {
        this.lightInterval = lightInterval;
    }
}
