/*
 * Drives the GATT link to a WSP scale on top of BleManager. A device qualifies as long as it has
 * the weight scale service. initGatt then turns on indications for weight, body composition and
 * the user control point, and notifications for the vendor channel. Every value that arrives goes
 * to WspBleCallback, but two vendor requests are first split out to their own callbacks.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;

import java.util.UUID;

/**
 * WSP 秤的 GATT 连接：打开体重、人体成分、用户数据和厂商通道的指示/通知，收到的数据交给 WspBleCallback
 */
public class WspBleManager extends BleManager<WspBleManager.WspBleCallback> {

    public static final UUID WEIGHT_SCALE_SERVICE = uuid16(0x181D);
    public static final UUID WEIGHT_MEASUREMENT = uuid16(0x2A9D);
    public static final UUID WEIGHT_SCALE_FEATURE = uuid16(0x2A9E);
    public static final UUID BODY_COMPOSITION_SERVICE = uuid16(0x181B);
    public static final UUID BODY_COMPOSITION_MEASUREMENT = uuid16(0x2A9C);
    public static final UUID BODY_COMPOSITION_FEATURE = uuid16(0x2A9B);
    public static final UUID USER_DATA_SERVICE = uuid16(0x181C);
    public static final UUID USER_CONTROL_POINT = uuid16(0x2A9F);
    public static final UUID DATE_OF_BIRTH = uuid16(0x2A85);
    public static final UUID GENDER = uuid16(0x2A8C);
    public static final UUID HEIGHT = uuid16(0x2A8E);
    public static final UUID DATABASE_CHANGE_INCREMENT = uuid16(0x2A99);
    public static final UUID CURRENT_TIME_SERVICE = uuid16(0x1805);
    public static final UUID CURRENT_TIME = uuid16(0x2A2B);
    /**
     * 厂商服务：秤通过 NOTIFY 发厂商帧，APP 向 WRITE 写厂商命令
     */
    public static final UUID VENDOR_SERVICE = uuid16(0xFFF0);
    public static final UUID VENDOR_NOTIFY = uuid16(0xFFF1);
    public static final UUID VENDOR_WRITE = uuid16(0xFFF2);

    /**
     * 秤请求 APP 开始测量的厂商帧
     */
    public static final int CMD_REQUEST_MEASURE = 0x14;
    /**
     * 秤请求用户 id 的厂商帧
     */
    public static final int CMD_REQUEST_USER_ID = 0x15;

    public WspBleManager(Context context) {
        super(context);
    }

    /**
     * Expands a 16-bit id into the Bluetooth base UUID; 0x181D becomes
     * 0000181d-0000-1000-8000-00805f9b34fb, in lowercase because of %04x.
     */
    public static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        // Only the weight scale service is checked, so a scale without the body composition, user
        // data or vendor services still counts as supported.
        return gatt.getService(WEIGHT_SCALE_SERVICE) != null;
    }

    @Override
    protected void initGatt(BluetoothGatt gatt) {
        enableIndications(WEIGHT_SCALE_SERVICE, WEIGHT_MEASUREMENT);
        enableIndications(BODY_COMPOSITION_SERVICE, BODY_COMPOSITION_MEASUREMENT);
        enableIndications(USER_DATA_SERVICE, USER_CONTROL_POINT);
        enableNotifications(VENDOR_SERVICE, VENDOR_NOTIFY);
    }

    @Override
    protected void onCharacteristicReceived(BluetoothGattCharacteristic characteristic, int status) {
        // With no callback registered, incoming values are dropped.
        if (mCallbacks == null) {
            return;
        }
        byte[] value = characteristic.getValue();
        // Only non-empty vendor frames are matched. The first byte is compared as a signed byte,
        // which equals 0x14 or 0x15 directly because both values are below 0x80.
        if (VENDOR_NOTIFY.equals(characteristic.getUuid()) && value != null && value.length > 0) {
            if (value[0] == CMD_REQUEST_MEASURE) {
                mCallbacks.onRequestMeasure();
                // Returning here means a request frame never reaches handleReceivedData.
                return;
            } else if (value[0] == CMD_REQUEST_USER_ID) {
                mCallbacks.onRequestUserId();
                return;
            }
        }
        // SIG characteristics and all other vendor frames, empty ones included, are passed on
        // together with their GATT status.
        mCallbacks.handleReceivedData(characteristic, status);
    }

    public interface WspBleCallback extends BleManagerCallbacks {

        void handleReceivedData(BluetoothGattCharacteristic characteristic, int status);

        void onRequestMeasure();

        void onRequestUserId();
    }
}
