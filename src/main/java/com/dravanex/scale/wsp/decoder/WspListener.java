/*
 * Callbacks the WSP decoder uses to report results to the app and to ask the connection to send
 * requests to the scale. In decode, requestFeatureValue, requestBodyComposition, sendRawData and
 * resyncUser are triggered by the scale's own frames.
 */
package com.dravanex.scale.wsp.decoder;

import com.dravanex.scale.decoder.ScaleDecoderListener;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.List;

/**
 * WSP 秤解码回调
 */
public interface WspListener extends ScaleDecoderListener {

    /**
     * WspDecoderAdapter always passes 0 for lowerWeight.
     */
    void onGetRealTimeWeight(double weight, double lowerWeight);

    void onGetData(ScaleMeasuredBean measuredBean);

    void onGetStoreData(List<ScaleMeasuredBean> measuredBeanList);

    void onUserRegisterResult(UserRegisterResult registerResult);

    void onUserDeleteResult(UserDeleteResult userDeleteResult);

    void onUserVisitResult(UserVisitResult visitResult);

    /**
     * 向秤请求厂商的特征值
     */
    void requestFeatureValue();

    /**
     * 向秤请求本次测量的人体成分
     */
    void requestBodyComposition();

    /**
     * Called to acknowledge each vendor error frame; the bytes are a complete frame from
     * CmdBuilder.
     */
    void sendRawData(byte[] bytes);

    /**
     * 用户注册成功后重新同步用户
     */
    void resyncUser();

    /**
     * True when byte 3 of the stability frame is 1.
     */
    void onStableChange(boolean isMeasuring);

    void onUserDefinedDeleteResult(UserDefinedDeleteResult result);

    /**
     * Weights the scale sends for user id 0xFF; no body composition is requested for these.
     */
    void onVisitorWeight(double weight);

    /**
     * The scale's error byte, masked into the range 0 to 255.
     */
    void onCheckError(int errorBleCode);
}
