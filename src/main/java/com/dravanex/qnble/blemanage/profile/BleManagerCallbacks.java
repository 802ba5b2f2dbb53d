/*
 * Connection events a BleManager reports to its owner, in order: connected, then ready, then
 * disconnected.
 */
package com.dravanex.qnble.blemanage.profile;

/**
 * BleManager 的连接回调
 */
public interface BleManagerCallbacks {

    void onDeviceConnected();

    void onDeviceDisconnected();

    /**
     * 服务发现完成，子类要求的通知都已打开
     */
    void onDeviceReady();
}
