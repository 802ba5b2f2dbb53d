/*
 * A singleton wrapper over Android's BluetoothLeScanner. Each caller's ScanCallback is paired with
 * its own platform callback, kept in a map, so stopScan can stop exactly that caller's scan.
 * Results can be filtered down to one per MAC for each scan. The raw advertisement bytes are
 * wrapped in this package's ScanRecord and ScanResult before they are handed on.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.dravanex.qnble.utils.BleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 用系统的 BluetoothLeScanner 扫描，把系统扫描结果转成 ScanResult 交给 ScanCallback
 */
public class BleScanner {

    private static BleScanner instance;

    private Context context;
    /**
     * One Android callback per caller, so stopScan stops the scan that caller started.
     */
    private Map<ScanCallback, android.bluetooth.le.ScanCallback> callbacks = new HashMap<>();

    private BleScanner(Context context) {
        // Keeps the application context when there is one, so the long-lived singleton does not
        // hold a shorter-lived context.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later contexts are ignored.
     */
    public static synchronized BleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanner(context);
        }
        return instance;
    }

    private BluetoothLeScanner getLeScanner() {
        BluetoothAdapter adapter = BleUtils.getAdapter(context);
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    /**
     * @param allowDuplicates false 时同一个 MAC 在一次扫描中只回调一次
     */
    public void startScan(final ScanCallback callback, final boolean allowDuplicates) {
        BluetoothLeScanner leScanner = getLeScanner();
        if (leScanner == null) {
            callback.onFail(7);
            return;
        }
        // Starting again with the same callback first stops its earlier scan, so one caller never
        // has two scans running.
        stopScan(callback);
        // A new set for each start, so in a later scan every MAC is reported again once.
        final Set<String> reported = new HashSet<>();
        android.bluetooth.le.ScanCallback systemCallback = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                String mac = result.getDevice().getAddress();
                // add returns false for a MAC already seen, so a repeat is dropped when duplicates
                // are off.
                if (!allowDuplicates && !reported.add(mac)) {
                    return;
                }
                android.bluetooth.le.ScanRecord record = result.getScanRecord();
                // A missing scan record gives a ScanRecord with null bytes, whose getDeviceName
                // returns null.
                ScanRecord scanRecord = new ScanRecord(record == null ? null : record.getBytes());
                callback.onScan(new ScanResult(result.getDevice(), scanRecord, result.getRssi()));
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Android's 1 (already started) and 6 (too frequent) would read as ScanManager's own
                // 1 (Bluetooth off) and 6 (no device), so codes other than 2, 4 and 5 go on as 3,
                // Android's internal error.
                callback.onFail(errorCode == 2 || errorCode == 4 || errorCode == 5 ? errorCode : 3);
            }
        };
        // The map is keyed by the caller's callback, so stopScan finds the scan that caller
        // started.
        callbacks.put(callback, systemCallback);
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // Null filters scan for all devices; low-latency mode reports results fastest.
        leScanner.startScan(null, settings, systemCallback);
    }

    public void stopScan(ScanCallback callback) {
        // remove makes a second stop, or a stop before any start, a no-op.
        android.bluetooth.le.ScanCallback systemCallback = callbacks.remove(callback);
        if (systemCallback == null) {
            return;
        }
        BluetoothLeScanner leScanner = getLeScanner();
        if (leScanner != null) {
            leScanner.stopScan(systemCallback);
        }
    }
}
