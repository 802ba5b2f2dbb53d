/*
 * Turns scale events into local broadcasts for the app. Each public method builds an Intent with
 * its own action, adds the payload extras and sends it through LocalBroadcastManager, so only
 * receivers in this app process see it. Every Intent also carries the current deviceAddress, which
 * the setter may change between events, so receivers can tell scales apart.
 */
package com.dravanex.scale.wsp.decoder;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 把 WSP 秤的事件以本地广播发给 APP，每个广播都带 BleProfileService.EXTRA_DEVICE_ADDRESS
 */
public class WspDataHandler {

    public static final String ACTION_MEASURE_STATE = "action_wsp_measure_state";
    public static final String EXTRA_MEASURE_STATE = "extra_wsp_measure_state";
    public static final String ACTION_REAL_TIME_WEIGHT = "action_wsp_real_time_weight";
    public static final String EXTRA_WEIGHT = "extra_wsp_weight";
    public static final String EXTRA_LOWER_WEIGHT = "extra_wsp_lower_weight";
    public static final String ACTION_MEASURED_DATA = "action_wsp_measured_data";
    public static final String EXTRA_MEASURED_BEAN = "extra_wsp_measured_bean";
    public static final String ACTION_STORED_DATA = "action_wsp_stored_data";
    public static final String EXTRA_STORED_BEANS = "extra_wsp_stored_beans";
    public static final String ACTION_USER_REGISTER_RESULT = "action_wsp_user_register_result";
    public static final String ACTION_USER_DELETE_RESULT = "action_wsp_user_delete_result";
    public static final String ACTION_USER_VISIT_RESULT = "action_wsp_user_visit_result";
    public static final String ACTION_USER_DEFINED_DELETE_RESULT = "action_wsp_user_defined_delete_result";
    public static final String EXTRA_RESULT = "extra_wsp_result";
    public static final String ACTION_STABLE_CHANGE = "action_wsp_stable_change";
    public static final String EXTRA_IS_MEASURING = "extra_wsp_is_measuring";
    public static final String ACTION_VISITOR_WEIGHT = "action_wsp_visitor_weight";
    public static final String ACTION_REQUEST_MEASURE = "action_wsp_request_measure";
    public static final String ACTION_REQUEST_USER_ID = "action_wsp_request_user_id";
    public static final String EXTRA_USER_ID = "extra_wsp_user_id";

    /**
     * Read each time an Intent is built, so events sent after setDeviceAddress carry the new
     * address.
     */
    private String deviceAddress;
    private final Context context;

    public WspDataHandler(String deviceAddress, Context context) {
        this.deviceAddress = deviceAddress;
        this.context = context;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void onMeasureStateChange(int state) {
        send(intent(ACTION_MEASURE_STATE).putExtra(EXTRA_MEASURE_STATE, state));
    }

    public void onGetRealTimeWeight(double weight, double lowerWeight) {
        // Both weights are put as doubles, so receivers must read them with getDoubleExtra.
        send(intent(ACTION_REAL_TIME_WEIGHT).putExtra(EXTRA_WEIGHT, weight).putExtra(EXTRA_LOWER_WEIGHT, lowerWeight));
    }

    public void onGetData(ScaleMeasuredBean bean) {
        send(intent(ACTION_MEASURED_DATA).putExtra(EXTRA_MEASURED_BEAN, bean));
    }

    public void onGetStoreData(List<ScaleMeasuredBean> beans) {
        // putParcelableArrayListExtra accepts only an ArrayList, so the List is copied into one; a
        // null list throws before anything is sent.
        send(intent(ACTION_STORED_DATA).putParcelableArrayListExtra(EXTRA_STORED_BEANS, new ArrayList<>(beans)));
    }

    public void onUserRegisterResult(UserRegisterResult result) {
        // All four result methods share EXTRA_RESULT, so receivers tell the results apart by
        // action alone.
        sendResult(ACTION_USER_REGISTER_RESULT, result);
    }

    public void onUserDeleteResult(UserDeleteResult result) {
        sendResult(ACTION_USER_DELETE_RESULT, result);
    }

    public void onUserVisitResult(UserVisitResult result) {
        sendResult(ACTION_USER_VISIT_RESULT, result);
    }

    public void onUserDefinedDeleteResult(UserDefinedDeleteResult result) {
        sendResult(ACTION_USER_DEFINED_DELETE_RESULT, result);
    }

    public void onStableChange(boolean isMeasuring) {
        send(intent(ACTION_STABLE_CHANGE).putExtra(EXTRA_IS_MEASURING, isMeasuring));
    }

    public void onVisitorWeight(double weight) {
        // The visitor weight reuses EXTRA_WEIGHT from the real-time broadcast but carries no lower
        // weight.
        send(intent(ACTION_VISITOR_WEIGHT).putExtra(EXTRA_WEIGHT, weight));
    }

    /**
     * 秤请求 APP 开始测量
     */
    public void requestMeasure() {
        // Carries no extra beyond the device address.
        send(intent(ACTION_REQUEST_MEASURE));
    }

    /**
     * 秤请求用户 id
     */
    public void requestUserId(String userId) {
        // The userId is passed on as given, null included.
        send(intent(ACTION_REQUEST_USER_ID).putExtra(EXTRA_USER_ID, userId));
    }

    private void sendResult(String action, Serializable result) {
        // Results are put as Serializable, so each result class must implement Serializable for
        // the callers above to compile.
        send(intent(action).putExtra(EXTRA_RESULT, result));
    }

    private Intent intent(String action) {
        // The address is added as soon as the Intent is built, before any payload, so every
        // broadcast carries it even when it is null.
        return new Intent(action).putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, deviceAddress);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
