/*
 * One process-wide slot for a WspDecoderAdapter. Each set replaces the one before, and a null may
 * be stored.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.wsp.decoder.WspDecoderAdapter;

/**
 * 持有当前连接的 WSP 秤的解码器
 */
public class DecoderAdapterManager {

    private WspDecoderAdapter doubleWspDecoderAdapter;

    private DecoderAdapterManager() {
    }

    public static DecoderAdapterManager getInstance() {
        return SingletonHolder.instance;
    }

    public void setDoubleWspDecoderAdapter(WspDecoderAdapter doubleWspDecoderAdapter) {
        this.doubleWspDecoderAdapter = doubleWspDecoderAdapter;
    }

    private static class SingletonHolder {
        private static DecoderAdapterManager instance = new DecoderAdapterManager();
    }
}
