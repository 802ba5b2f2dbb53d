/*
 * A time to send to the scale, wrapped so it can travel as a Parcelable. It is parcelled as a
 * single epoch-millisecond long and rebuilt from that long.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 同步给秤的时间
 */
public class SyncTime implements Parcelable {
    private Date date;

    public SyncTime(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // There is no null marker here, unlike UserInfo's birthday, so date must be set before the
        // object is parcelled.
        dest.writeLong(this.date.getTime());
    }

    protected SyncTime(Parcel in) {
        // Reads back the one long that writeToParcel wrote, so millisecond precision is kept.
        this.date = new Date(in.readLong());
    }

    public static final Creator<SyncTime> CREATOR = new Creator<SyncTime>() {
        @Override
        public SyncTime createFromParcel(Parcel source) {
            return new SyncTime(source);
        }

        @Override
        public SyncTime[] newArray(int size) {
            return new SyncTime[size];
        }
    };
}
