/*
 * Abstract JobIntentService base that adds no behaviour. It only defines shared strings and
 * integers: broadcast action names, Intent extra keys, and connection-state codes from -1 (link
 * loss) to 3 (disconnecting). Senders and receivers of connection, service-discovery, readiness,
 * bonding, battery and error broadcasts rely on these so that the names agree. Subclasses inherit
 * the constants directly.
 */
package com.dravanex.qnble.blemanage.profile;

import android.support.v4.app.JobIntentService;

/**
 * Base service for BLE profiles.
 */
public abstract class BleProfileService extends JobIntentService {

    private final static String TAG = "BleProfileService";

    /**
     * Every action shares the com.dravanex.ble prefix; receivers must register an IntentFilter for
     * the exact string.
     */
    public static final String BROADCAST_CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    public static final String BROADCAST_SERVICES_DISCOVERED = "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED";
    /**
     * Unlike its siblings, this value ends in DEVICE_READY with no BROADCAST_ segment, so filters
     * must use the constant rather than rebuild the string.
     */
    public static final String BROADCAST_DEVICE_READY = "com.dravanex.ble.DEVICE_READY";
    public static final String BROADCAST_BOND_STATE = "com.dravanex.ble.BROADCAST_BOND_STATE";
    public static final String BROADCAST_BATTERY_LEVEL = "com.dravanex.ble.BROADCAST_BATTERY_LEVEL";
    public static final String BROADCAST_ERROR = "com.dravanex.ble.BROADCAST_ERROR";

    /**
     * 设备连接超时广播
     */
    public static final String BROADCAST_CONNECT_OUTTIME = "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME";

    /**
     * Extra keys go into the Intents built for the actions above; a reader must use the same key
     * that the sender used.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "com.dravanex.ble.EXTRA_DEVICE_NAME";
    public static final String EXTRA_CONNECTION_STATE = "com.dravanex.ble.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_BOND_STATE = "com.dravanex.ble.EXTRA_BOND_STATE";
    public static final String EXTRA_SERVICE_PRIMARY = "com.dravanex.ble.EXTRA_SERVICE_PRIMARY";
    public static final String EXTRA_SERVICE_SECONDARY = "com.dravanex.ble.EXTRA_SERVICE_SECONDARY";
    public static final String EXTRA_BATTERY_LEVEL = "com.dravanex.ble.EXTRA_BATTERY_LEVEL";
    public static final String EXTRA_ERROR_MESSAGE = "com.dravanex.ble.EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_ERROR_CODE = "com.dravanex.ble.EXTRA_ERROR_CODE";


    /**
     * link loss state
     */
    public static final int STATE_LINK_LOSS = -1;
    /**
     * disconnected state
     */
    public static final int STATE_DISCONNECTED = 0;
    /**
     * connected state
     */
    public static final int STATE_CONNECTED = 1;
    /**
     * connecting state
     */
    public static final int STATE_CONNECTING = 2;
    /**
     * disconnecting state
     */
    public static final int STATE_DISCONNECTING = 3;


}
