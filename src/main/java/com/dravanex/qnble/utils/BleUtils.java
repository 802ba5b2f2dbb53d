/*
 * Static helpers to get the Bluetooth adapter, check whether it is on, and recognise supported
 * scales by their advertised name.
 */
package com.dravanex.qnble.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.qnble.scanner.ScanResult;

public class BleUtils {

    /**
     * 蓝牙是否打开
     */
    public static boolean isEnable(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        // False both when Bluetooth is off and when the device has no adapter.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 系统的蓝牙适配器，设备没有蓝牙时为 null
     */
    public static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * 是否是我们的秤：广播名是已知的秤名之一
     */
    public static boolean isQNScale(ScanResult result) {
        String name = result.getLocalName();
        // The name must match one of the constants exactly, so a null or different-case name gives
        // false.
        return HeightScaleConstant.HEGIHT_SCALE_NAME.equals(name)
                || ScanResult.OKOK_NAME.equals(name)
                || ScanResult.FOODIET_NAME.equals(name)
                || ScanResult.BROADCAST_QS1.equals(name)
                || ScanResult.BROADCAST_QS2.equals(name);
    }
}
