/*
 * The shared state and helpers for scale decoders: scale, user, state and the listener.
 * changeMeasureState records the state and then tells the listener, while the other helpers turn
 * raw values into BleScaleData and ScaleMeasuredBean.
 */
package com.dravanex.scale.decoder;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;

/**
 * 秤解码器的基类。解码器只为已连接的秤创建，所以初始状态为 1（已连接）
 */
public abstract class BaseScaleDecoder {

    protected BleScale mScale;
    protected BleUser mUser;
    protected Handler mHandler;
    protected int mBleState;
    protected int scaleVersion;
    protected int bleVersion;
    private ScaleDecoderListener decoderListener;

    public BaseScaleDecoder(BleScale scale, BleUser user, ScaleDecoderListener listener) {
        this.mScale = scale;
        this.mUser = user;
        this.decoderListener = listener;
        // Bound to the main looper, so anything posted through it runs on the UI thread.
        this.mHandler = new Handler(Looper.getMainLooper());
        this.mBleState = 1;
    }

    protected void changeMeasureState(int state) {
        // The state is stored before the listener is told, so a listener that reads mBleState sees
        // the new value.
        this.mBleState = state;
        if (decoderListener != null) {
            decoderListener.onMeasureStateChange(state);
        }
    }

    protected double decodeWeight(int raw, double divisor) {
        // Plain division. For example, raw 6500 with divisor 100 gives 65.0, and a divisor of 0
        // gives Infinity, or NaN when raw is also 0.
        return raw / divisor;
    }

    protected BleScaleData buildData(double weight, Date date, int z100, int z50, boolean complete) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(date);
        data.setResistance100(z100);
        data.setResistance50(z50);
        data.setComplete(complete);
        return data;
    }

    protected ScaleMeasuredBean buildBean(BleScaleData data, BleUser user) {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        return bean;
    }
}
