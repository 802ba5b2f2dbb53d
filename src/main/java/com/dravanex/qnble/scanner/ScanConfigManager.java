/*
 * One process-wide slot for the current ScanConfig. It stays null until the app calls setConfig,
 * and each call replaces the earlier config.
 */
package com.dravanex.qnble.scanner;

/**
 * 扫描配置管理，APP 设置的配置在下一次开始扫描时生效
 */
public class ScanConfigManager {

    private ScanConfig config;

    private ScanConfigManager() {
    }

    public static ScanConfigManager getInstance() {
        return SingletonHolder.instance;
    }

    public ScanConfig getConfig() {
        return config;
    }

    public void setConfig(ScanConfig config) {
        this.config = config;
    }

    /**
     * The holder class is loaded on first getInstance, which creates the singleton lazily and
     * once.
     */
    private static class SingletonHolder {
        private static ScanConfigManager instance = new ScanConfigManager();
    }
}
