package com.dravanex.scale.decoder;

/**
 * 所有秤解码器共用的回调
 */
public interface ScaleDecoderListener {

    /**
     * 测量状态变化
     */
    void onMeasureStateChange(int state);
}
