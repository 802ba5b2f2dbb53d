/*
 * Defines the calls for a height scale decoder: it takes notification bytes per GATT service and
 * also accepts Wi-Fi provisioning info.
 */
package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.config.HeightScaleWifiDecoder;

import java.util.UUID;

/**
 * 身高秤解码器
 */
public interface HeightScaleDecoderApi extends HeightScaleWifiDecoder {

    /**
     * 收到秤端的通知数据
     */
    void onDataReceived(UUID serviceUUID, byte[] data);

    void decodeData(UUID serviceUUID, byte[] data);
}
