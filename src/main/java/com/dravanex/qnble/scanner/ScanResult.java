/*
 * Wraps one BLE advertisement: the device, its parsed ScanRecord and its RSSI. getLocalName falls
 * back from the advertised name to a name inferred from fixed positions in the raw record bytes.
 * The class is Parcelable so it can travel in broadcasts, sorts the strongest signal first, and
 * compares and hashes by MAC address.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * 扫描结果模型  非定制可实现Parcelable
 */
public class ScanResult implements Parcelable, Comparable<ScanResult> {
    private BluetoothDevice bluetoothDevice;
    private ScanRecord scanRecord;
    private int rssi;

    /**
     * Compared with bytes 2 and 3 of the raw record, formatted as four upper-case hex digits.
     */
    private final String OKOK_MANUFACTURER_DATA_PREFIX = "AA75";
    public static final String OKOK_NAME = "OKOK";

    private final String FOODIET_MANUFACTURER_DATA_PREFIX = "7A5F";
    public static final String FOODIET_NAME = "KitchenScale";
    public static final String BROADCAST_QS1 = "QS1";
    public static final String BROADCAST_QS2 = "QS2";

    public ScanResult(BluetoothDevice bluetoothDevice, ScanRecord scanRecord, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * 本地广播包BLE扫描到的Name字段（扫描到的字段广播名）
     *
     * @return 广播名
     */
    public String getLocalName() {
        String name = getTruthLocalName();
        // 针对OKOK秤的特殊处理
        byte[] manufacturerData = scanRecord.getBytes();
        // The fallback applies only when no name was advertised and the record is longer than 16
        // bytes, which keeps indexes 2, 3, 7 and 8 in range.
        if (name == null && null != manufacturerData && manufacturerData.length > 16) {
            // For example, bytes 0xAA and 0x75 format as "AA75", which selects OKOK.
            String manufacturerDataStr = String.format("%02X%02X", manufacturerData[2], manufacturerData[3]);
            if (OKOK_MANUFACTURER_DATA_PREFIX.equalsIgnoreCase(manufacturerDataStr)) {
                name = OKOK_NAME;
            } else if (FOODIET_MANUFACTURER_DATA_PREFIX.equalsIgnoreCase(manufacturerDataStr)) {
                name = FOODIET_NAME;
            }

            // Tested after the prefix check, so it overrides it: bytes 7–8 of AABB or AACC give
            // QS1 even when bytes 2–3 already matched OKOK.
            if (String.format("%02X%02X", manufacturerData[7], manufacturerData[8]).equals("AABB")||
                    String.format("%02X%02X", manufacturerData[7], manufacturerData[8]).equals("AACC")) {
                name = BROADCAST_QS1;
            }
        }
        return name;
    }

    /**
     * 真实名字
     *
     * @return 广播包中获取到的name,不能获取到返回null
     */
    public String getTruthLocalName() {
        return scanRecord.getDeviceName();
    }

    public String getMac() {
        return bluetoothDevice.getAddress();
    }

    @Override
    public String toString() {
        // Includes the inferred name, so the raw record bytes are read on each call.
        return bluetoothDevice.getAddress() + " " + rssi + " " + getLocalName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (device, record, rssi) must match the read order in the Parcel
        // constructor.
        dest.writeParcelable(this.bluetoothDevice, flags);
        dest.writeParcelable(this.scanRecord, flags);
        dest.writeInt(this.rssi);
    }

    protected ScanResult(Parcel in) {
        this.bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.scanRecord = in.readParcelable(ScanRecord.class.getClassLoader());
        this.rssi = in.readInt();
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel source) {
            return new ScanResult(source);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };

    @Override
    public int compareTo(@NonNull ScanResult another) {
        // Sorts the strongest signal first. For example, this at -40 and another at -70 gives -70
        // - (-40) = -30, so this sorts ahead.
        return another.rssi - this.rssi;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    @Override
    public boolean equals(Object obj) {
        ScanResult other = (ScanResult) obj;
        // Equality depends only on MAC, so two results from one device with different RSSI or
        // records are equal.
        return this.getMac().equals(other.getMac());
    }

    @Override
    public int hashCode() {
        // Hashing the MAC matches equals, so hash sets keep one entry per device.
        return this.getMac().hashCode();
    }

}
