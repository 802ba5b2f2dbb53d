/*
 * Thin wrappers over android.util.Log at debug, info and error levels. logAndWrite only logs at
 * info level here. byte2hex formats byte arrays for log lines.
 */
package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * 日志工具类，统一通过 android.util.Log 输出
 */
public class QNLogUtils {

    private static final String DEFAULT_TAG = "QNBle";

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logAndWrite(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logAndWrite(String msg) {
        Log.i(DEFAULT_TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * 字节数组转大写十六进制，如 {0x0A, (byte) 0xFF} 得到 "0AFF"
     */
    public static String byte2hex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a Byte argument, %02X prints the unsigned value, so negative bytes become two
            // digits such as FF rather than a sign-extended value.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
