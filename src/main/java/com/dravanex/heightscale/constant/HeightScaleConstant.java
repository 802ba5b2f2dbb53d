/*
 * Identifiers for the height scale: the BLE service UUID, the notify and write characteristic
 * UUIDs, the advertised device name, and the Intent extra keys for the current height value and
 * height mode.
 */
package com.dravanex.heightscale.constant;

import java.util.UUID;

public interface HeightScaleConstant {
    /*  设备名：QN-HS
     *  服务号：0xABF0
     *  write handle 是 ABF2，notify handle 是 ABF1
     */

    public static final UUID UUID_HEIGHT_SCALE_SERVICES = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
    /**
     * Each UUID is the Bluetooth base UUID with the 16-bit value (ABF0, ABF1 or ABF2) placed in
     * its first group.
     */
    public static final UUID UUID_HEIGHT_SCALE_READ = UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_HEIGHT_SCALE_WRITE = UUID.fromString("0000abf2-0000-1000-8000-00805f9b34fb");
    public static final String HEGIHT_SCALE_NAME = "QN-HS";

    /**
     * 当前身高数据
     */
    String EXTRA_HEIGHT = "com.dravanex.heightscale.EXTRA_HEIGHT";

    /**
     * 当前身高模式
     */
    String EXTRA_HEIGHT_MODE = "com.dravanex.heightscale.EXTRA_HEIGHT_MODE";

}
