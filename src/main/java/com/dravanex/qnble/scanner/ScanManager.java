/*
 * Shares one BLE scan among named observers. The first name added starts the scanner, a repeated
 * name is ignored while scanning, and removing the last name stops it. beginScan also posts to a
 * main-looper Handler a no-result timeout and a stop after the configured duration, and that stop
 * re-posts a start after the configured interval. Results go to the static ScanResultListener on a
 * ten-thread pool when one is set, and otherwise out as local broadcasts. Failures map to
 * check-exception codes, clear all observers and broadcast a failure. A system receiver restarts
 * scanning 1.5 s after any adapter state change while observers remain.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫描管理类，设置了ScanResultListener时在线程池中回调扫描结果，否则通过本地广播发出
 */
public class ScanManager {

    private static final String TAG = ScanManager.class.getSimpleName();
    /**
     * Volatile because pool threads read it in onScan. resetScan and destroy null it, so a
     * listener must be set again after every full stop.
     */
    private static volatile ScanResultListener scanListener;
    /**
     * getInstance recreates this after destroy has set it back to null.
     */
    private static ScanManager instance = null;
    private boolean scanning;
    private BleScanner scanner;
    private Context context;
    /**
     * A set of observer names, so adding the same name twice counts once toward the last-observer
     * check.
     */
    private Set<String> listeners = new HashSet<>();
    private Handler handler;
    /**
     * These two flags are reset by every startScan and stopScan and set by onScan. stopScan uses
     * them to report code 1211 when devices were seen but none was recognised as a QN scale.
     */
    private static boolean qnScaleFound = false;
    private static boolean deviceFound = false;
    /**
     * Stored from the first observer so that timer-driven and Bluetooth-driven restarts reuse the
     * same setting.
     */
    private boolean allowDuplicates = false;
    private final ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * 设置扫描结果回调
     *
     * @param scanListener 扫描结果回调
     */
    public static void setScanListener(ScanResultListener scanListener) {
        ScanManager.scanListener = scanListener;
    }

    /**
     * Only the context passed by the call that creates the instance is kept; later calls ignore
     * their argument until destroy clears the instance.
     */
    protected static ScanManager getInstance(Context context) {

        if (null == instance) {
            instance = new ScanManager(context);
        }
        return instance;
    }

    private ScanManager() {
        scanning = false;
    }

    private ScanManager(Context context) {
        this.context = context;
        this.scanning = false;
        scanner = BleScanner.getInstance(context);
        handler = new Handler(Looper.getMainLooper());
        // 可以感知蓝牙状态变化的接收
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Stays registered for the life of the instance; destroy is the only place that
        // unregisters it.
        context.registerReceiver(bluetoothStateReceiver, filter);
    }

    /**
     * Release all the resources kept, reset scan instance to initial state
     */
    public void destroy() {
        if (bluetoothStateReceiver != null && context != null) {
            try {
                context.unregisterReceiver(bluetoothStateReceiver);
            } catch (IllegalArgumentException e) {
                // 接收器已经注销
            }
            resetScan();
        }
        listeners.clear();
        scanListener = null;
        // Already queued result callbacks still run, but the pool accepts no new tasks. Clearing
        // instance makes the next getInstance build a fresh manager with a new pool.
        executor.shutdown();
        instance = null;
    }

    /**
     * 开启扫描
     *
     * @param listenerName 观察对象
     */
    public void startScan(String listenerName, boolean allowDuplicates) {
        // 新增扫描的时候将标志位还原
        ScanManager.qnScaleFound = false;
        ScanManager.deviceFound = false;
        // add returns false for a name that is already present.
        boolean isNew = listeners.add(listenerName);
        QNLogUtils.logAndWrite(TAG, "广播启动扫描：" + listenerName + " --isNew：" + isNew + " --listener.size: " + listeners.size() +
                " --isScanning: " + scanning);
        // A new name that arrives during a scan gets past this check, but the size is then above
        // 1, so it only joins. For example, A scanning and B joining gives size 2 and no second
        // start.
        if (!isNew && scanning) {
            // 已经在扫描了
            return;
        }
        // 第一个观察者时开始扫描
        if (listeners.size() == 1) {
            // Only the first observer's allowDuplicates takes effect; later observers' values are
            // ignored.
            this.allowDuplicates = allowDuplicates;
            beginScan(allowDuplicates);
        }
    }

    /**
     * 停止扫描单个观察者
     *
     * @param listenName 观察者自己的Name
     */
    public void stopScan(String listenName) {
        try {
            // The flags were reset by the latest startScan, so this judges only results seen since
            // then. Any observer's stop resets them for the others too.
            if (ScanManager.deviceFound && !ScanManager.qnScaleFound) {
                // 扫描到过设备，但没有扫描到体脂秤
                CheckException.sendCheckException(this.context, 1211);
            }
            ScanManager.qnScaleFound = false;
            ScanManager.deviceFound = false;
            boolean isRemove = listeners.remove(listenName);
            // Removing an unknown name does nothing; the scan stops only when the set becomes
            // empty.
            if (isRemove && listeners.size() == 0) {
                // listeners size equals 0 and call reset
                resetScan();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels all three pending runnables so that no timer restarts the scan after a stop. It also
     * drops scanListener.
     */
    private void resetScan() {
        handler.removeCallbacks(scanTimeoutRunnable);
        handler.removeCallbacks(restartScanRunnable);
        handler.removeCallbacks(startScanRunnable);
        scanner.stopScan(scanCallback);
        scanning = false;
        scanListener = null;
    }

    /**
     * 开启扫描流程
     */
    private void beginScan(boolean allowDuplicates) {
        // With Bluetooth off, onFail(1) reports 1200, clears every observer and broadcasts the
        // failure.
        if (!BleUtils.isEnable(context)) {
            scanCallback.onFail(1);
            return;
        }
        // Stops a second start from the receiver or startScanRunnable while a scan runs, and any
        // start once all observers are gone.
        if (scanning || listeners.isEmpty()) {
            return;
        } else {
            scanning = true;
        }
        scanner.startScan(scanCallback, allowDuplicates);

        // time out to reset scan
        ScanConfig config = ScanConfigManager.getInstance().getConfig();
        // ScanConfig.builder().build() gives the default configuration when none has been set.
        if (config == null) {
            config = ScanConfig.builder().build();
        }
        // A value of zero or less disables the timeout. If it fires, onFail(6) ends the scan for
        // everyone; the first result cancels it.
        if (config.getScanOutTime() > 0) {
            handler.postDelayed(scanTimeoutRunnable, config.getScanOutTime());
        }

        // stop scan and reopen
        handler.removeCallbacks(restartScanRunnable);
        // Clears any earlier cycle so that only one stop and one start are pending. For example,
        // duration 10000 and interval 2000 give a 10 s scan, a stop, a 2 s pause, and then
        // beginScan again.
        handler.removeCallbacks(startScanRunnable);

        if (config.getDuration() > 0) {
            handler.postDelayed(restartScanRunnable, config.getDuration());
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onFail(int errorCode) {
            QNLogUtils.logAndWrite(TAG, "扫描失败:" + errorCode);
            // Maps scanner error codes to check-exception codes: 1→1200, 2 or 4→1203, 5→1202,
            // 6→1210, 7→1201; any other code reports nothing.
            switch (errorCode) {
                case 1:
                    // 蓝牙没有打开
                    CheckException.sendCheckException(context, 1200);
                    break;
                case 2:
                case 4:
                    CheckException.sendCheckException(context, 1203);
                    break;
                case 5:
                    CheckException.sendCheckException(context, 1202);
                    break;
                case 6:
                    // 扫描超时，没有扫描到任何设备
                    CheckException.sendCheckException(context, 1210);
                    break;
                case 7:
                    CheckException.sendCheckException(context, 1201);
                    break;
                default:
                    break;
            }
            // After any failure every observer must call startScan again; a later stopScan finds
            // nothing to remove.
            listeners.clear();
            resetScan();
            // Sent for every error code, including those with no check-exception mapping.
            Intent intent = new Intent("action_scan_fail");
            intent.putExtra("extra_scan_fail_type", errorCode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onScan(final ScanResult result) {
            QNLogUtils.logAndWrite(TAG, "扫描到设备" + result);
            // 扫到设备后停止扫不到设备的超时检测
            if (!ScanManager.qnScaleFound && BleUtils.isQNScale(result)) {
                // 扫到体脂秤
                ScanManager.qnScaleFound = true;
            }
            // Set by any result, not only by QN scales.
            ScanManager.deviceFound = true;
            handler.removeCallbacks(scanTimeoutRunnable);
            if (scanListener != null) {
                // Delivered on a pool thread, not the main thread. The listener is checked again
                // inside the task because resetScan may null it before the task runs.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 此时线程池返回再去判空
                        if (null != scanListener) {
                            scanListener.onScanResult(result);
                        }
                    }
                });
            } else {
                // 通知广播过去
                Intent intent = new Intent("action_device_appear");
                // ScanResult is Parcelable, which lets it travel as an Intent extra.
                intent.putExtra("extra_device_appear", result);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    };

    /**
     * 停止扫描，间隔后重新开始扫描
     */
    private Runnable restartScanRunnable = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "重启扫描");
            // Observers are kept. If the interval is zero or less, nothing re-posts
            // startScanRunnable and the scan stays stopped until another start.
            scanner.stopScan(scanCallback);
            // Cleared so that the next beginScan gets past its scanning guard.
            scanning = false;
            ScanConfig config = ScanConfigManager.getInstance().getConfig();
            if (config == null) {
                config = ScanConfig.builder().build();
            }
            if (config.getInterval() > 0) {
                handler.postDelayed(startScanRunnable, config.getInterval());
            }
        }
    };


    private Runnable startScanRunnable = new Runnable() {
        @Override
        public void run() {
            beginScan(allowDuplicates);
        }
    };

    private Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "不能扫描到任何设备");
            if (null != scanCallback) {
                // Code 6 reports 1210 and, through onFail, removes every observer.
                scanCallback.onFail(6);
            }
        }
    };

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Runs on every adapter state change, whatever the new state. With Bluetooth
                    // enabled and observers present, a start is posted 1.5 s later; the scanning
                    // guard in beginScan turns a start into a no-op if a scan is already running.
                    boolean listenerNotEmpty = BleUtils.isEnable(ScanManager.this.context) && !listeners.isEmpty();
                    if (listenerNotEmpty) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                beginScan(allowDuplicates);
                            }
                        }, 1500);
                    } else {
                        // With the adapter off or no observers, only the flag is cleared so that a
                        // later beginScan can start again.
                        scanning = false;
                    }
                    break;
            }
        }
    };

    /**
     * 扫描结果回调，不在主线程中调用
     */
    public interface ScanResultListener {
        /**
         * Called on an executor thread, so UI work needs a switch to the main thread.
         */
        void onScanResult(ScanResult scanResult);
    }
}
