/*
 * Holds one process-wide HeightScaleWifiDecoder behind a lazily created singleton: callers store a
 * decoder with the setter and read it back later, and the getter returns null until a decoder has
 * been set.
 */
package com.dravanex.heightscale.config;

public class HeightScaleDecoderManager {

    private HeightScaleWifiDecoder heightScaleWifiDecoder;

    private HeightScaleDecoderManager() {

    }

    public static HeightScaleDecoderManager getInstance() {
        return SingletonHolder.instance;
    }

    public void setHeightScaleWifiDecoder(HeightScaleWifiDecoder heightScaleWifiDecoder) {
        this.heightScaleWifiDecoder = heightScaleWifiDecoder;
    }

    public HeightScaleWifiDecoder getHeightScaleWifiDecoder() {
        return heightScaleWifiDecoder;
    }


    /**
     * The JVM loads this holder only on the first getInstance call, so the instance is created
     * once, under class-initialization locking.
     */
    private static class SingletonHolder {
        private static HeightScaleDecoderManager instance = new HeightScaleDecoderManager();
    }

}
