/*
 * Defines the callbacks a height scale decoder makes to the app. It asks the app to write bytes or
 * read the battery on a given service. It then reports battery level, the heart-rate flag, live
 * and stable weights, and finished or stored measurements. It inherits the measure-state callback
 * from ScaleDecoderListener.
 */
package com.dravanex.heightscale.decoder;

import com.dravanex.scale.decoder.ScaleDecoderListener;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

/**
 * 身高秤解码回调，由 APP 实现
 */
public interface HeightScaleListener extends ScaleDecoderListener {

    /**
     * 需要写给秤的数据
     */
    void onWriteScaleData(UUID serviceUUID, byte[] data);

    /**
     * 需要读取电量
     */
    void readBattery(UUID serviceUUID);

    /**
     * @param battery 电量，不是充电款时为 -1
     */
    void onGetBatteryInfo(int battery);

    void isHeartRateScale(boolean isHeartRateScale);

    void onGetRealTimeWeight(double weight, double lowerWeight);

    void getStableWeightData(double weight);

    void onGetData(ScaleMeasuredBean bean);

    void onGetStoreData(List<ScaleMeasuredBean> list);
}
