/*
 * Runs connect and release requests for a WSP scale as queued background work. enqueueWork hands
 * an Intent to JobIntentService, and onHandleWork passes the request on to the single
 * ScaleWspBleServiceManager, which holds the connection. ACTION_CONNECT must carry the scale and
 * the user as Parcelable extras; ACTION_RELEASE needs no extras.
 */
package com.dravanex.scale.wsp.ble;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * WSP 秤连接服务：APP 通过 enqueueWork 连接秤或释放连接；连接后的命令以本地广播 "action_send_wsp_cmd" 发送
 */
public class ScaleWspBleService extends BleProfileService {

    /**
     * JobIntentService needs the same job id on every enqueue for this service class.
     */
    private static final int JOB_ID = 0x5CA2;

    public static final String ACTION_CONNECT = "action_wsp_connect";
    public static final String ACTION_RELEASE = "action_wsp_release";
    public static final String EXTRA_SCALE = "extra_wsp_scale";
    public static final String EXTRA_USER = "extra_wsp_user";

    /**
     * 命令广播和它的命令类型，与 ScaleWspBleServiceManager 读取的一致
     */
    public static final String ACTION_SEND_WSP_CMD = "action_send_wsp_cmd";
    public static final String EXTRA_WSP_CMD_TYPE = "extra_wsp_cmd_type";

    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, ScaleWspBleService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // An Intent with no action, or with an action not listed below, does nothing.
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // The manager is fetched with the application context, which outlives this service.
        ScaleWspBleServiceManager manager = ScaleWspBleServiceManager.getInstance(getApplicationContext());
        switch (action) {
            case ACTION_CONNECT:
                // getParcelableExtra returns null when an extra is absent, and connect receives
                // those nulls unchecked.
                BleScale scale = intent.getParcelableExtra(EXTRA_SCALE);
                BleUser user = intent.getParcelableExtra(EXTRA_USER);
                manager.connect(getApplicationContext(), scale, user);
                break;
            case ACTION_RELEASE:
                manager.release();
                break;
            default:
                break;
        }
    }
}
