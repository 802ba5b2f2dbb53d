/*
 * A JobIntentService that runs scan commands off the caller's thread. Callers put an action and
 * extras in an Intent and call enqueueWork. onHandleWork maps start, stop and destroy onto the
 * shared ScanManager. A missing or unknown action does nothing.
 */
package com.dravanex.qnble.scanner;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.dravanex.qnble.blemanage.profile.BleProfileService;

/**
 * 扫描服务：APP 通过 enqueueWork 开始、停止扫描或销毁扫描器，结果以本地广播
 * "action_device_appear"（或 ScanManager.setScanListener 设置的监听）返回
 */
public class ScanService extends BleProfileService {

    /**
     * JobIntentService needs the same job ID for every enqueue of this service class.
     */
    private static final int JOB_ID = 0x5CA1;

    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String ACTION_STOP_SCAN = "action_stop_scan";
    public static final String ACTION_DESTROY_SCAN = "action_destroy_scan";

    /**
     * 扫描观察者的名字，停止时用同一个名字
     */
    public static final String EXTRA_LISTENER_NAME = "extra_listener_name";
    public static final String EXTRA_ALLOW_DUPLICATES = "extra_allow_duplicates";

    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, ScanService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        ScanManager scanManager = ScanManager.getInstance(getApplicationContext());
        switch (action) {
            case ACTION_START_SCAN:
                // A missing listener name is passed on as null, and duplicates default to off.
                scanManager.startScan(intent.getStringExtra(EXTRA_LISTENER_NAME),
                        intent.getBooleanExtra(EXTRA_ALLOW_DUPLICATES, false));
                break;
            case ACTION_STOP_SCAN:
                scanManager.stopScan(intent.getStringExtra(EXTRA_LISTENER_NAME));
                break;
            case ACTION_DESTROY_SCAN:
                scanManager.destroy();
                break;
            default:
                break;
        }
    }
}
