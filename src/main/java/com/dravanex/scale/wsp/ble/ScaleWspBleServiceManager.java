/*
 * Runs one connection to a WSP scale for a given scale and user, and passes the scale's data and
 * results on to a data handler. connect stores the scale and user, prepares a WspDataHandler and
 * starts the base profile service. When the link comes up, a decoder adapter and a command sender
 * are built. When the device is ready, the manager syncs the time, the location for bow scales,
 * the user slot and the unit. Incoming characteristic values go to the decoder adapter, whose
 * listener callbacks here forward to the data handler. Other components send commands through a
 * local broadcast. One static instance holds this state until onDestroy clears it.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.decoder.WspDataHandler;
import com.dravanex.scale.wsp.decoder.WspDecoderAdapter;
import com.dravanex.scale.wsp.decoder.WspListener;
import com.dravanex.scale.wsp.command.WspCommandSender;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements both the decoder listener and the BLE manager callback, so the link layer and the
 * decoder both call back into this one object.
 */
public class ScaleWspBleServiceManager extends BleProfileServiceManager implements
        WspListener,
        WspBleManager.WspBleCallback {

    private static final String TAG = "ScaleWspBleServiceManager";

    private WspBleManager bleManager;


    private BleUser user;

    private BleScale scale;

    private WspDataHandler dataHandler;

    private static ScaleWspBleServiceManager instance;

    /**
     * Builds the instance lazily on first use. onDestroy sets it back to null, so the next call
     * builds a fresh manager and registers the command receiver again.
     */
    protected static ScaleWspBleServiceManager getInstance(final Context context) {
        if (null == instance) {
            instance = new ScaleWspBleServiceManager(context);
        }
        return instance;
    }

    /**
     * Each new instance registers the command receiver with the local broadcast manager for this
     * one action, and onDestroy unregisters it.
     */
    private ScaleWspBleServiceManager(final Context context) {
        super(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_send_wsp_cmd");
        LocalBroadcastManager.getInstance(context).registerReceiver(commandReceiver, intentFilter);
    }

    //用于发送 WSP 命令
    private WspCommandSender commandSender;

    // 处理 服务数据
    private WspDecoderAdapter decoderAdapter;

    /**
     * Maps the integer extra "extra_wsp_cmd_type" to one command-sender call. Each command reads
     * its own extra, and a missing or empty extra is logged instead of sent.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (null == intent) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case "action_send_wsp_cmd":
                    // A missing type reads as 0, which matches no case, so nothing is sent. The
                    // connection check below still runs first and logs if the scale is not
                    // connected.
                    int cmdType = intent.getIntExtra("extra_wsp_cmd_type", 0);
                    //仅WSP设备已连接时，WSP命令才可以生效
                    if (!mConnected || commandSender == null || decoderAdapter == null) {
                        QNLogUtils.logAndWrite(TAG, "发送双模称交互命令，但是双模称未连接");
                        return;
                    }

                    switch (cmdType) {
                        //用户注册
                        case 801:
                            // -1 marks a missing key. The key is also stored on the current user,
                            // so later syncUser and onUserDefinedDeleteResult runs use it.
                            int userKey = intent.getIntExtra("extra_type_user_register", -1);
                            if (userKey != -1) {
                                commandSender.registerUser(userKey);
                                user.setUserKey(userKey);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "注册用户，但是传递参数为空");
                            }
                            break;
                        //同步时间
                        case 800:
                            SyncTime syncTime = intent.getParcelableExtra("extra_type_sync_time");
                            if (null != syncTime) {
                                commandSender.syncTime(syncTime.getDate());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "设置时间，但是传递的对象为空");
                            }
                            break;
                        //用户列表删除
                        case 813:
                            // The list is read without an element type and handed to deleteUsers
                            // unchanged. A null list and an empty list are both refused.
                            ArrayList userArrayList = intent.getParcelableArrayListExtra("extra_type_user_list_delete");
                            if (null != userArrayList && !userArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite(TAG, "删除多个用户，userArrayList=" + userArrayList.toString());
                                commandSender.deleteUsers(userArrayList);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "删除多个用户，但是传递对象为空");
                            }
                            break;
                        // Takes no extras and only clears the sender's user delete list.
                        case 815:
                            commandSender.clearUserDeleteList();

                            break;
                        //子用户访问
                        case 802:
                            // Visiting reads the same VisitUser parcel type as deletion (case
                            // 808), and uses its index and key.
                            VisitUser visitUser = intent.getParcelableExtra("extra_type_user_visit");
                            if (null != visitUser) {
                                commandSender.visitUser(visitUser.getUserIndex(), visitUser.getKey());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "访问用户，但是传递参数为空");
                            }
                            break;
                        //删除用户
                        case 808:
                            VisitUser deleteUser = intent.getParcelableExtra("extra_type_user_delete");
                            if (null != deleteUser) {
                                commandSender.deleteUser(deleteUser.getUserIndex(), deleteUser.getKey());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "删除用户，但是传递对象为空");
                            }
                            break;
                        // Takes no extras and clears the sender's delete list.
                        case 817:
                            commandSender.clearDeleteList();
                            break;
                        //WSP 自定义删除多个用户
                        case 816:
                            // This extra key is upper case, unlike most keys here, so senders must
                            // use this exact spelling.
                            ArrayList deleteUserArrayList = intent.getParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE");
                            if (null != deleteUserArrayList && !deleteUserArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，deleteUserArrayList=" + deleteUserArrayList.toString());
                                commandSender.userDefinedDeleteUsers(deleteUserArrayList);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，但是传递对象为空");
                            }
                            break;
                        //修改用户信息
                        case 814:
                            UserInfo userInfo = intent.getParcelableExtra("extra_type_user_info_modify");
                            if (null != userInfo) {
                                commandSender.syncUserInfo(userInfo);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "修改用户信息，但是传递对象为空");
                            }
                            break;
                        //读取用户体重特征值
                        case 809:
                            commandSender.readWeightFeature();
                            QNLogUtils.logAndWrite(TAG, "读取用户体重特征值");
                            break;
                        //读取人体成分特征值
                        case 810:
                            commandSender.readBodyCompositionFeature();
                            QNLogUtils.logAndWrite(TAG, "读取人体成分特征值");
                            break;
                        //修改用户最新测量记录
                        case 818:
                            // A weight of 0 counts as missing, so a zero weight can never be sent.
                            // The slot index comes from the current user, not from the intent.
                            double weight = intent.getDoubleExtra("EXTRA_TYPE_UPDATE_MEASURE_RECORD", 0);
                            if (0 != weight) {
                                commandSender.updateMeasureRecord(user.getUserIndex(), weight);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "自定义更新用户最新测量记录，但是传递体重为0");
                            }
                            break;
                        default:
                            break;
                    }

                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected BleManager initializeManager() {
        // One WspBleManager is kept and reused by every later connect on this instance.
        if (null == bleManager) {
            bleManager = new WspBleManager(mContext);
        }
        return bleManager;
    }

    public void connect(final Context context,
                        BleScale scale,
                        BleUser user) {

        // With no user or no scale, nothing connects. If no manager exists yet, the service is
        // destroyed; otherwise only the current link is dropped.
        if (user == null || scale == null) {
            if (bleManager == null) {
                onDestroy();
            } else {
                bleManager.disconnect();
            }
            return;
        }

        this.user = user;
        this.scale = scale;

        // The scale's MAC becomes the address used by both the base service and the data handler.
        mDeviceAddress = scale.getMac();
        QNLogUtils.logAndWrite(TAG, "wsp连接传入的用户信息：" + user.toString());
        QNLogUtils.logAndWrite(TAG, "wsp连接传入的秤端信息：" + scale.toString());

        // The data handler is kept between connects and only pointed at the new address. onDestroy
        // is the only place that sets it back to null.
        if (dataHandler == null) {
            dataHandler = new WspDataHandler(mDeviceAddress, mContext);
        } else {
            dataHandler.setDeviceAddress(mDeviceAddress);
        }

        // Starts the base service's connection to the address. The device callbacks below follow
        // from this.
        super.onStart(mDeviceAddress);
    }


    /**
     * 释放资源
     */
    public void release() {
        // Goes through onDestroy, so it also unregisters the receiver and drops the singleton.
        onDestroy();
    }

    @Override
    public void handleReceivedData(BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic == null) {
            return;
        }

        byte[] value = characteristic.getValue();
        // Empty values are dropped before any logging or decoding.
        if (value == null || value.length == 0) {
            return;
        }

        // The adapter is only built in onDeviceConnected and set to null in onDestroy, so data
        // arriving outside that window is ignored.
        if (decoderAdapter == null) {
            return;
        }

        QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(value));

        //将服务数据交给解码处理
        decoderAdapter.decode(characteristic, status);
    }


    @Override
    public void onRequestMeasure() {
        if (null != dataHandler) {
            dataHandler.requestMeasure();
        }
    }

    @Override
    public void onRequestUserId() {
        if (null != dataHandler) {
            dataHandler.requestUserId(user.getUserId());
        }
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A new adapter and sender are built on every connection. The adapter is also registered
        // with DecoderAdapterManager, and onDestroy clears that registration.
        decoderAdapter = new WspDecoderAdapter(scale, user, this);
        commandSender = new WspCommandSender(bleManager);
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(decoderAdapter);
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();

        if (null != decoderAdapter) {
            // Measurements the adapter buffered are delivered as stored data when the link drops.
            // Then the list returned by a second getStoredData call is cleared, so they are not
            // delivered twice.
            List records = decoderAdapter.getStoredData();
            if (!records.isEmpty()) {
                onGetStoreData(records);
                decoderAdapter.getStoredData().clear();
            }
        }
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        // Order on ready: time, then the location for bow scales, then the user slot, then the
        // unit from the global config.
        commandSender.syncTime(new Date());
        if (null != scale && scale.isSupportBow()) {
            String latitude = scale.getLatitude();
            String longitude = scale.getLongitude();
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                // Both values must pass WspUtils.isLatOrLong, otherwise the pair is only logged.
                // setLocation takes longitude before latitude.
                if (WspUtils.isLatOrLong(latitude) && WspUtils.isLatOrLong(longitude)) {
                    commandSender.setLocation(longitude, latitude);
                } else {
                    QNLogUtils.logAndWrite(TAG, "wsp秤bow定制版收到的经纬度格式错误，lat=" + latitude + ",lon=" + longitude);
                }
            }
        }
        syncUser();

        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (null != bleScaleConfig) {
            // The configured unit passes through convertScaleUnit before it is sent.
            setScaleUnit(convertScaleUnit(bleScaleConfig.getScaleUnit()));
        }

    }

    /**
     * 单位转换：配置里的 8 下发给秤时为 3，其余不变
     */
    private int convertScaleUnit(int scaleUnit) {
        // For example, a configured 8 is sent as 3, and a configured 1 is sent as 1.
        if (scaleUnit == 8) {
            return 3;
        }
        return scaleUnit;
    }

    /**
     * 同步用户
     */
    private void syncUser() {
        // Four cases. A visitor uses the fixed slot 170 with key 9999. A known index with a key
        // writes the user info or visits the slot. No index with a key runs any pending custom
        // delete, or else registers. With no index and no key, nothing is sent. Only the first two
        // cases end in finishUserSync here.
        if (user.isVisitorMode()) {
            if (user.isNeedSyncUserInfo()) {
                // The visitor slot and key are written onto the user object itself, so later
                // checks on this user see index 170 rather than -1.
                user.setUserIndex(170);
                user.setUserKey(9999);
                commandSender.syncUserInfo(WspUtils.transBleUserToUserInfo(user));
            } else {
                commandSender.visitUser(170, 9999);
            }
            finishUserSync();
            return;
        }

        // With a known index but key -1, no visit or write is sent, though the bow info and
        // feature read still follow.
        if (user.getUserIndex() != -1) {
            if (user.getUserKey() != -1) {
                if (user.isNeedSyncUserInfo()) {
                    commandSender.syncUserInfo(WspUtils.transBleUserToUserInfo(user));
                } else {
                    commandSender.visitUser(user.getUserIndex(), user.getUserKey());
                }
            }
            finishUserSync();
            return;
        }

        if (user.getUserKey() != -1) {
            List deleteUserList = WspUserDeleteConfig.getInstance().getDeleteUser();
            if (null != deleteUserList && !deleteUserList.isEmpty()) {
                // The pending list is copied, then cleared both in place and in the config, so it
                // is sent only once. Registration then follows in onUserDefinedDeleteResult.
                ArrayList onceOperateUserList = new ArrayList<>();
                onceOperateUserList.addAll(deleteUserList);
                deleteUserList.clear();
                WspUserDeleteConfig.getInstance().setDeleteUser(null);
                commandSender.userDefinedDeleteUsers(onceOperateUserList);
            } else {
                commandSender.registerUser(user.getUserKey());
            }
        }
    }

    /**
     * Runs once the user slot is settled: bow user data first, then a read of the body-composition
     * feature.
     */
    private void finishUserSync() {
        syncUserBowInfo();
        commandSender.readBodyCompositionFeature();
    }

    /**
     * 支持bow的秤：下发用户id和指示配置
     */
    private void syncUserBowInfo() {
        if (null != scale && scale.isSupportBow()) {
            //这里  user.getUserIndex() 为 0 时不做下发
            if (user.getUserIndex() > 0 && null != user.getUserId()) {
                // The length passed is the String's char count; for example "abc123" gives 6. An
                // index of -1 is also left out by the > 0 test.
                commandSender.sendUserId(user.getUserIndex(), user.getUserId().length(), user.getUserId());
            }

            IndicateConfig indicateConfig = user.getIndicateConfig();
            if (null != indicateConfig) {
                commandSender.setIndicateConfig(0, indicateConfig);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The adapter is cleared first so that late data is dropped by handleReceivedData. The
        // data handler is told state 0 before it is released, and the singleton is cleared last,
        // after the base class has been destroyed.
        this.decoderAdapter = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);
        bleManager.reset();
        if (mConnected) {
            bleManager.disconnect();
        }
        mConnected = false;
        if (dataHandler != null) {
            dataHandler.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        dataHandler = null;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(commandReceiver);
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);

        // State changes are ignored while not connected, so the reset to 0 in onDestroy goes
        // straight to the handler instead.
        if (!mConnected) {
            return;
        }
        if (dataHandler != null) {
            dataHandler.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double lowerWeight) {
        if (dataHandler != null) {
            dataHandler.onGetRealTimeWeight(weight, lowerWeight);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean measuredBean) {
        if (dataHandler != null) {
            dataHandler.onGetData(measuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> measuredBeanList) {
        if (dataHandler != null) {
            dataHandler.onGetStoreData(measuredBeanList);
        }
    }

    @Override
    public void onUserRegisterResult(UserRegisterResult registerResult) {
        if (dataHandler != null) {
            dataHandler.onUserRegisterResult(registerResult);
        }
    }

    @Override
    public void onUserDeleteResult(UserDeleteResult userDeleteResult) {
        if (dataHandler != null) {
            dataHandler.onUserDeleteResult(userDeleteResult);
        }
    }

    @Override
    public void onUserVisitResult(UserVisitResult visitResult) {
        if (dataHandler != null) {
            dataHandler.onUserVisitResult(visitResult);
        }
    }

    @Override
    public void requestFeatureValue() {
        // This and the next two requests go straight to the sender built in onDeviceConnected.
        commandSender.requestFeatureValue();
    }

    @Override
    public void requestBodyComposition() {
        commandSender.requestBodyComposition();
    }

    @Override
    public void sendRawData(byte[] bytes) {
        commandSender.sendRawData(bytes);
    }

    @Override
    public void resyncUser() {
        // Reruns the same slot decision as onDeviceReady, using the user's current index and key.
        syncUser();
    }

    /**
     * Sends the value unchanged. Any conversion, such as convertScaleUnit, is done by the caller.
     */
    public void setScaleUnit(int unit) {
        commandSender.setScaleUnit(unit);
    }

    @Override
    public void onStableChange(boolean isMeasuring) {
        if (dataHandler != null) {
            dataHandler.onStableChange(isMeasuring);
        }
    }

    @Override
    public void onUserDefinedDeleteResult(UserDefinedDeleteResult result) {
        if (dataHandler != null) {
            // Registration below runs whatever the result reports, and only when a key is set
            // and the user has no slot on the scale yet.
            dataHandler.onUserDefinedDeleteResult(result);
        }

        //自定义删除结束后注册用户
        if (user.getUserIndex() == -1 && user.getUserKey() != -1) {
            commandSender.registerUser(user.getUserKey());
        }
    }

    @Override
    public void onVisitorWeight(double weight) {
        // Visitor weights are forwarded only when the current user is in visitor mode.
        if (!user.isVisitorMode()) {
            return;
        }

        if (dataHandler != null) {
            dataHandler.onVisitorWeight(weight);
        }
    }

    @Override
    public void onCheckError(int errorBleCode) {
        // Reports the BLE error code through CheckException with this service's context.
        CheckException.sendCheckException(mContext, errorBleCode);
    }

}
