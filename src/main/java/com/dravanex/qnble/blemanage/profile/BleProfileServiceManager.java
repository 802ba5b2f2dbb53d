/*
 * Base class that owns one BleManager, registers itself as that manager's callbacks, and turns the
 * connection events into local broadcasts. Each broadcast carries the address last passed to
 * onStart. onDestroy closes the GATT connection, and no further events follow from it.
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 一个 BLE 连接的管理基类：连接设备，并把连接状态和就绪以 BleProfileService 的本地广播告诉 APP
 */
public abstract class BleProfileServiceManager implements BleManagerCallbacks {

    protected Context mContext;
    protected boolean mConnected;
    protected String mDeviceAddress;
    private BleManager mBleManager;

    @SuppressWarnings("unchecked")
    public BleProfileServiceManager(Context context) {
        this.mContext = context;
        this.mBleManager = initializeManager();
        this.mBleManager.setGattCallbacks(this);
    }

    /**
     * 子类创建自己的 BleManager
     */
    protected abstract BleManager initializeManager();

    protected void onStart(String address) {
        // The address is stored before connecting, so every broadcast this connection triggers
        // carries it.
        mDeviceAddress = address;
        mBleManager.connect(address);
    }

    @Override
    public void onDeviceConnected() {
        mConnected = true;
        sendConnectionState(BleProfileService.STATE_CONNECTED);
    }

    @Override
    public void onDeviceDisconnected() {
        mConnected = false;
        sendConnectionState(BleProfileService.STATE_DISCONNECTED);
    }

    @Override
    public void onDeviceReady() {
        Intent intent = new Intent(BleProfileService.BROADCAST_DEVICE_READY);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void onDestroy() {
        mBleManager.close();
    }

    private void sendConnectionState(int state) {
        Intent intent = new Intent(BleProfileService.BROADCAST_CONNECTION_STATE);
        intent.putExtra(BleProfileService.EXTRA_CONNECTION_STATE, state);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
