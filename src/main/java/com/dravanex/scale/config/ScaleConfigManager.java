/*
 * One process-wide BleScaleConfig. It starts as a fresh default instance, so the getter is never
 * null unless setScaleConfig is passed null. Each set replaces the object used for the next read.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

/**
 * 秤的设置，APP 未设置时为单位 1、背光 0x10
 */
public class ScaleConfigManager {

    private BleScaleConfig scaleConfig = new BleScaleConfig();

    private ScaleConfigManager() {
    }

    public static ScaleConfigManager getInstance() {
        return SingletonHolder.instance;
    }

    public BleScaleConfig getScaleConfig() {
        return scaleConfig;
    }

    public void setScaleConfig(BleScaleConfig scaleConfig) {
        this.scaleConfig = scaleConfig;
    }

    private static class SingletonHolder {
        private static ScaleConfigManager instance = new ScaleConfigManager();
    }
}
