/*
 * Turns the scale's Bluetooth notifications into measurements and results, with decode choosing a
 * handler by the characteristic's UUID. A weight and its body composition arrive in separate
 * notifications, so a decoded weight waits in pendingBean. flushPending sends it on when its body
 * composition arrives or when a newer weight replaces it. A weight timed before connectSecond goes
 * into storedData; any other weight goes to onGetData. Control point replies update the user's
 * index and report each request's result. Vendor frames report real-time weight, stability, a
 * delete result and error codes, and error frames are acknowledged back to the scale.
 */
package com.dravanex.scale.wsp.decoder;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.BaseScaleDecoder;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.ble.WspBleManager;
import com.dravanex.scale.wsp.command.WspCommandSender;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 解码 WSP 秤的数据：SIG 的体重测量、人体成分测量、用户控制点应答，以及厂商帧
 */
public class WspDecoderAdapter extends BaseScaleDecoder {

    private static final String TAG = "WspDecoderAdapter";

    /**
     * 秤端的未知用户（访客）
     */
    public static final int UNKNOWN_USER = 0xFF;
    /**
     * A control point reply must start with this byte; decodeControlPoint ignores any other frame.
     */
    public static final int UCP_RESPONSE = 0x20;
    /**
     * The result byte that counts as success, in control point replies and in the vendor
     * delete-result frame.
     */
    public static final int UCP_SUCCESS = 0x01;

    /**
     * 秤发来的厂商帧
     */
    public static final int CMD_REAL_TIME_WEIGHT = 0x10;
    public static final int CMD_STABLE_CHANGE = 0x11;
    public static final int CMD_USER_DEFINED_DELETE_RESULT = 0x12;
    public static final int CMD_SCALE_ERROR = 0x13;

    private final WspListener listener;
    /**
     * Records timed before this moment were kept by the scale from before the connection.
     */
    private final long connectSecond;
    /**
     * Records the scale kept from before the connection, in the order flushPending receives them;
     * nothing here ever clears this list.
     */
    private final List<ScaleMeasuredBean> storedData = new ArrayList<>();
    /**
     * A weight waiting for its body composition.
     */
    private ScaleMeasuredBean pendingBean;
    /**
     * True when pendingBean is a kept record; it decides where flushPending puts the bean and
     * whether a body composition is requested.
     */
    private boolean pendingStored;

    public WspDecoderAdapter(BleScale scale, BleUser user, WspListener listener) {
        super(scale, user, listener);
        this.listener = listener;
        // Whole seconds since the epoch, compared in holdWeight with the record time truncated the
        // same way.
        this.connectSecond = System.currentTimeMillis() / 1000;
    }

    public List<ScaleMeasuredBean> getStoredData() {
        // Returns the list itself, so the caller also sees records added later.
        return storedData;
    }

    public void decode(BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = characteristic.getValue();
        UUID uuid = characteristic.getUuid();
        // A null or empty value is dropped before any handler indexes into it, so each handler can
        // read data[0].
        if (data == null || data.length == 0) {
            return;
        }
        if (WspBleManager.WEIGHT_MEASUREMENT.equals(uuid)) {
            decodeWeightMeasurement(data);
        } else if (WspBleManager.BODY_COMPOSITION_MEASUREMENT.equals(uuid)) {
            decodeBodyComposition(data);
        } else if (WspBleManager.USER_CONTROL_POINT.equals(uuid)) {
            decodeControlPoint(data);
        } else if (WspBleManager.BODY_COMPOSITION_FEATURE.equals(uuid)) {
            // The SIG feature read says nothing of the vendor's own readings, so ask the scale for them.
            listener.requestFeatureValue();
        } else if (WspBleManager.VENDOR_NOTIFY.equals(uuid)) {
            decodeVendor(data);
        }
    }

    /**
     * Weight Measurement：flags，体重（小端，SI 0.005 kg，英制 0.01 lb），[时间 7 字节]，[用户 id]，[BMI 和身高]
     */
    private void decodeWeightMeasurement(byte[] data) {
        // Flags bit 0 selects imperial units, bit 1 a 7-byte time and bit 2 a user id byte; only
        // these low bits are tested, so the sign of the byte does not matter.
        int flags = data[0];
        // The weight is little-endian in bytes 1 and 2 and is passed high byte first; for example,
        // SI raw 14000 gives 70.0 kg.
        double weight = decodeSigWeight(ConvertUtils.bytes2Int(data[2], data[1]), flags);
        int index = 3;
        Date time = null;
        if ((flags & 0x02) != 0) {
            time = decodeTime(data, index);
            index += 7;
        }
        // -1 means the frame has no user id; only 0xFF counts as a visitor.
        int userId = (flags & 0x04) != 0 ? data[index] & 0xFF : -1;
        // A visitor's weight is reported on its own and is not held, so any weight already pending
        // stays where it is.
        if (userId == UNKNOWN_USER) {
            listener.onVisitorWeight(weight);
            return;
        }
        // A weight that never got its body composition is delivered without it.
        flushPending();
        // With no time, or a year of zero, the weight is dated now and handled as live.
        holdWeight(weight, time);
        // A kept record waits for a body composition the scale sends by itself; a live weighing
        // has to ask for it.
        if (!pendingStored) {
            // The scale sends the body composition of a live weighing only when asked.
            listener.requestBodyComposition();
        }
    }

    /**
     * Body Composition Measurement：flags（两字节），体脂率，然后按 flags 依次为时间、用户 id、基础代谢、肌肉率、
     * 肌肉量、去脂体重、软瘦体重、水分、阻抗（0.1 Ω）、体重、身高
     */
    private void decodeBodyComposition(byte[] data) {
        // Two-byte little-endian flags come first, then a 2-byte body fat at bytes 2 and 3, so the
        // optional fields start at byte 4.
        int flags = ConvertUtils.bytes2Int(data[1], data[0]);
        int index = 4;
        Date time = null;
        if ((flags & 0x02) != 0) {
            time = decodeTime(data, index);
            index += 7;
        }
        if ((flags & 0x04) != 0) {
            // A visitor's body composition is dropped and leaves the pending weight as it is.
            if ((data[index] & 0xFF) == UNKNOWN_USER) {
                return;
            }
            index++;
        }
        // Flag bits 3 to 8 each add one 2-byte field, metabolism through water, and none of these
        // is read here; they are skipped only to reach the impedance.
        for (int bit = 3; bit <= 8; bit++) {
            if ((flags & (1 << bit)) != 0) {
                index += 2;
            }
        }
        int impedance = 0;
        if ((flags & 0x200) != 0) {
            // Impedance is sent in 0.1 Ω and integer division keeps whole ohms, so raw 5205 is
            // stored as 520.
            impedance = ConvertUtils.bytes2Int(data[index + 1], data[index]) / 10;
            index += 2;
        }
        // A body composition with no weight before it uses its own weight field (flag bit 10).
        // Without that field the frame is dropped. Bit 0 gives the unit here too, as in the weight
        // frame.
        if (pendingBean == null) {
            if ((flags & 0x400) == 0) {
                return;
            }
            holdWeight(decodeSigWeight(ConvertUtils.bytes2Int(data[index + 1], data[index]), flags), time);
        }
        BleScaleData scaleData = pendingBean.getData();
        scaleData.setResistance50(impedance);
        // The measurement counts as complete only when an impedance came with it.
        scaleData.setComplete(impedance > 0);
        flushPending();
    }

    /**
     * Holds a weight for its body composition; one timed before the connection is a kept record.
     */
    private void holdWeight(double weight, Date time) {
        // Replaces any pending bean without delivering it, so callers run flushPending first.
        pendingBean = buildBean(buildData(weight, time == null ? new Date() : time, 0, 0, false), mUser);
        // Example: a record timed ten minutes before the connection is a kept record; an untimed
        // one is always live.
        pendingStored = time != null && time.getTime() / 1000 < connectSecond;
    }

    private void flushPending() {
        if (pendingBean == null) {
            return;
        }
        ScaleMeasuredBean bean = pendingBean;
        // pendingBean is cleared before delivery so that a callback which leads to more decoding
        // starts from an empty slot.
        pendingBean = null;
        if (pendingStored) {
            storedData.add(bean);
        } else {
            // Only live results change the measure state; kept records are only gathered.
            changeMeasureState(9);
            listener.onGetData(bean);
        }
    }

    /**
     * User Control Point 应答：[0x20, 请求的操作码, 结果, 参数]
     */
    private void decodeControlPoint(byte[] data) {
        // data[0] can be read before the length check because decode already dropped empty values.
        if ((data[0] & 0xFF) != UCP_RESPONSE || data.length < 3) {
            return;
        }
        boolean success = data[2] == UCP_SUCCESS;
        switch (data[1]) {
            case WspCommandSender.UCP_REGISTER_USER:
                // The index the scale assigned is read from byte 4 only on success and only if
                // that byte is present; otherwise -1 is reported.
                int userIndex = success && data.length > 3 ? data[3] & 0xFF : -1;
                if (success) {
                    mUser.setUserIndex(userIndex);
                }
                listener.onUserRegisterResult(new UserRegisterResult(success, userIndex));
                if (success) {
                    // Runs after the result callback, so the app has seen the new index before the
                    // user is synced again.
                    listener.resyncUser();
                }
                break;
            case WspCommandSender.UCP_CONSENT:
                listener.onUserVisitResult(new UserVisitResult(success));
                break;
            case WspCommandSender.UCP_DELETE_USER:
                listener.onUserDeleteResult(new UserDeleteResult(success));
                break;
            default:
                break;
        }
    }

    /**
     * 厂商帧：[命令, 长度, 序号, 数据..., 校验和]
     */
    private void decodeVendor(byte[] data) {
        // The shortest frame has a command, length, sequence, one data byte and a checksum; every
        // case below reads byte 3.
        if (data.length < 5) {
            return;
        }
        switch (data[0]) {
            case CMD_REAL_TIME_WEIGHT:
                // The real-time weight is in 0.01 kg with byte 3 as the high byte, the opposite
                // order to the SIG weight: 0x1B, 0x58 gives 7000, so 70.0.
                double weight = ConvertUtils.bytes2Int(data[3], data[4]) / 100.0;
                changeMeasureState(6);
                listener.onGetRealTimeWeight(weight, 0d);
                break;
            case CMD_STABLE_CHANGE:
                // Byte 3 equal to 1 reports that the scale is measuring; any other value reports
                // false.
                listener.onStableChange(data[3] == 1);
                break;
            case CMD_USER_DEFINED_DELETE_RESULT:
                listener.onUserDefinedDeleteResult(new UserDefinedDeleteResult(data[3] == UCP_SUCCESS));
                break;
            case CMD_SCALE_ERROR:
                QNLogUtils.error(TAG, "秤端错误：" + data[3]);
                // Each error frame is acknowledged to the scale.
                listener.sendRawData(CmdBuilder.buildResponse(data[2], CMD_SCALE_ERROR));
                // The code is masked, so codes above 127 are passed as positive numbers.
                listener.onCheckError(data[3] & 0xFF);
                break;
            default:
                break;
        }
    }

    private static double decodeSigWeight(int raw, int flags) {
        if ((flags & 0x01) != 0) {
            // Imperial raw values are in 0.01 lb and are turned into kg: 15432 gives 154.32 lb,
            // about 70.0 kg.
            return raw / 100.0 * 0.45359237;
        }
        // SI raw values are in 0.005 kg: 14000 × 5 / 1000 = 70.0.
        return raw * 5 / 1000.0;
    }

    /**
     * SIG 日期时间：年（小端）、月、日、时、分、秒；年为 0 表示未知
     */
    private static Date decodeTime(byte[] data, int index) {
        int year = ConvertUtils.bytes2Int(data[index + 1], data[index]);
        // Callers treat null as "no time", so a weight with a zero year is dated now and handled
        // as live.
        if (year == 0) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        // Clearing first sets the milliseconds to zero. The month byte is 1-based and Calendar's
        // is 0-based, hence the - 1.
        c.clear();
        c.set(year, data[index + 2] - 1, data[index + 3], data[index + 4], data[index + 5], data[index + 6]);
        return c.getTime();
    }
}
