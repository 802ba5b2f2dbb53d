/*
 * Sends an error code to the app as a local broadcast. Only receivers registered with
 * LocalBroadcastManager in the same process get it, and nothing is returned to the caller.
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 通过本地广播把错误码告诉 APP
 */
public class CheckException {

    public static void sendCheckException(Context context, int code) {
        Intent intent = new Intent(BleProfileService.BROADCAST_ERROR);
        intent.putExtra(BleProfileService.EXTRA_ERROR_CODE, code);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
