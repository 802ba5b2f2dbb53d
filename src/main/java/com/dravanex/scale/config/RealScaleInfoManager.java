/*
 * One process-wide slot for a RealScaleInfoListener. It is null until set, each set replaces the
 * earlier listener, and callers of the getter must expect null.
 */
package com.dravanex.scale.config;

public class RealScaleInfoManager {

    private RealScaleInfoListener realScaleInfoListener;

    private RealScaleInfoManager() {
    }

    public static RealScaleInfoManager getInstance() {
        return SingletonHolder.instance;
    }

    public RealScaleInfoListener getRealScaleInfoListener() {
        return realScaleInfoListener;
    }

    public void setRealScaleInfoListener(RealScaleInfoListener realScaleInfoListener) {
        this.realScaleInfoListener = realScaleInfoListener;
    }

    private static class SingletonHolder {
        private static RealScaleInfoManager instance = new RealScaleInfoManager();
    }
}
