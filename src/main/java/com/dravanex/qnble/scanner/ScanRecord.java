/*
 * Wraps an advertisement's raw bytes, can pull the local name out of them, and can be passed
 * through a Parcel as that one byte array.
 */
package com.dravanex.qnble.scanner;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

/**
 * 广播包原始数据
 */
public class ScanRecord implements Parcelable {

    private static final int TYPE_SHORT_LOCAL_NAME = 0x08;
    private static final int TYPE_COMPLETE_LOCAL_NAME = 0x09;

    private byte[] bytes;

    public ScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * 从广播包的 AD 结构 [长度, 类型, 数据...] 中取完整名，没有时取缩短名
     *
     * @return 广播名，没有时返回 null
     */
    public String getDeviceName() {
        // Walks AD structures, where the length byte counts the type byte plus the data. For
        // example, {0x05, 0x09, 'A','B','C','D'} gives length 5, type 0x09 and 4 data bytes, so
        // "ABCD" is returned at once.
        if (bytes == null) {
            return null;
        }
        String shortName = null;
        int i = 0;
        while (i < bytes.length - 1) {
            int length = bytes[i] & 0xFF;
            // A zero length marks padding, and a structure running past the end is cut off; either
            // one ends the walk and keeps any short name found so far.
            if (length == 0 || i + length >= bytes.length) {
                break;
            }
            int type = bytes[i + 1] & 0xFF;
            String value = new String(bytes, i + 2, length - 1, Charset.forName("UTF-8"));
            if (type == TYPE_COMPLETE_LOCAL_NAME) {
                return value;
            } else if (type == TYPE_SHORT_LOCAL_NAME) {
                shortName = value;
            }
            // Skip the length byte plus length bytes to reach the next structure.
            i += length + 1;
        }
        return shortName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.bytes);
    }

    protected ScanRecord(Parcel in) {
        this.bytes = in.createByteArray();
    }

    public static final Creator<ScanRecord> CREATOR = new Creator<ScanRecord>() {
        @Override
        public ScanRecord createFromParcel(Parcel source) {
            return new ScanRecord(source);
        }

        @Override
        public ScanRecord[] newArray(int size) {
            return new ScanRecord[size];
        }
    };
}
