/*
 * Decodes notification packets from a Bluetooth scale that measures weight, impedance, height and
 * optionally heart rate, and answers each one by writing command packets through
 * listener.onWriteScaleData. The first byte of each packet picks the handler. A 0x12 packet is the
 * handshake: it sets the feature flags and weight divisor, then sends the 0x13 settings and the
 * 0x20 time sync. 0x10 packets carry live weight and the final results, and 0x21 and 0x23 fetch
 * stored records. sendWIFIInfo splits the network name, password and two URLs into chunks and
 * starts a chained exchange in which each scale reply from 0x61 to 0x77 sends the next chunk or
 * starts the next phase. That exchange shares chunkIndex and urlChunkIndex, and all progress is
 * reported as changeMeasureState codes.
 */
package com.dravanex.heightscale.decoder;

import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Base64;

import com.dravanex.heightscale.config.HeightScaleDecoderManager;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.BaseScaleDecoder;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class HeightScaleDecoder extends BaseScaleDecoder implements HeightScaleDecoderApi {
    protected HeightScaleListener listener; //监听数据回调
    /**
     * Copied from byte 2 of each 0x12 packet and echoed in the 0x13, 0x20 and 0x22 commands and in
     * 0x10 acknowledgements; it stays 0 until the first 0x12 arrives.
     */
    private int sequenceNumber;//包序号
    /**
     * Unix time in seconds, captured each time a 0x20 time sync is built.
     */
    private long syncTimeSeconds = 0; //同步的时间长
    /**
     * Set from byte 13 of 0x12 as a raw signed byte. 0x21 requests stored data only when it is
     * positive, and 0x23 compares each record's byte 3 with it to detect the last record.
     */
    private int storedDataCount;
    /**
     * Passed to decodeWeight for both live and stored weights. It is 100 until a 0x12 packet sets
     * it from bit 0 of byte 10: bit set gives 100, bit clear gives 10.
     */
    private double heightDivisor;
    /**
     * Number of 0x60 sends wifiConfigTask may still make before it gives up.
     */
    private int wifiRetryCount;
    /**
     * Makes the move to state 5 happen only for the first 0x12 packet that arrives while in state
     * 1.
     */
    private boolean initialized;//是否初始化

    /**
     * Height in centimetres, converted from raw tenths. The value from the latest packet is
     * attached to every record built afterwards, including stored ones.
     */
    private double height;
    /**
     * Written only by 0x10 subtype 4, from byte 15; later records reuse the last value written.
     */
    private int heightMode;
    /**
     * Set from bit 4 of byte 10 in 0x12; when true the battery is read 100 ms after the handshake.
     */
    private boolean charging;
    /**
     * Set from bit 5 of byte 10 in 0x12. It changes how subtype 1 results are acknowledged and
     * delivered, and whether stored records carry a heart rate.
     */
    private boolean heartRateScale;
    /**
     * Set from bit 2 of byte 10 in 0x12; it gates unit code 8 in sendScaleSettings.
     */
    private boolean extendUnisScale;

    /**
     * Carries the category and unit from the constructor, plus the versions from each 0x12, to
     * RealScaleInfoListener.
     */
    private ScaleInfo scaleInfo;
    /**
     * Set from bit 1 of byte 10 in 0x12; it gates unit code 4 in sendScaleSettings.
     */
    private boolean heightFeature;

    public HeightScaleDecoder(BleScale bleScale, BleUser user, HeightScaleListener listener) {
        super(bleScale, user, listener);
        this.heightDivisor = 100;//默认的除数
        this.wifiRetryCount = 3; //当前重试的次数
        this.initialized = false;//是否已经初始化完毕
        this.storedDataCount = 0;//存储的数据条数
        this.heartRateScale = false;
        this.charging = false;
        this.listener = listener;
        // The category comes from the scale and the unit from the global config, so this
        // constructor expects getScaleConfig to return non-null, unlike the null-tolerant read in
        // the 0x12 handler.
        this.scaleInfo = new ScaleInfo();
        this.scaleInfo.setScaleCategory(bleScale.getScaleCategory());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        this.scaleInfo.setScaleUnit(config.getScaleUnit());
        // Registers this instance with HeightScaleDecoderManager, where the Wi-Fi setup entry
        // point can reach it.
        HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(this);
    }

    /**
     * Collects stored records across 0x23 packets. Nothing in this class clears it, so each
     * onGetStoreData call receives every stored record received during this decoder's life.
     */
    private List<ScaleMeasuredBean> measuredList = new ArrayList<>();

    /**
     * lastWeight and lastWeightTime are refreshed by every subtype 0 live packet. Result packets
     * then treat impedance as complete only if their weight equals lastWeight and at least 4500 ms
     * have passed since that weight was seen.
     */
    private double lastWeight;
    private long lastWeightTime;//上次获取到该重量时的时间戳
    /**
     * Posted 1500 ms after each nonzero live weight, and removed and reposted by every later live
     * packet. It therefore fires only after 1.5 s with no new live weight, and moves state 6 to
     * state 7 only if the state has not moved on.
     */
    private Runnable stableWeightTask = new Runnable() {
        @Override
        public void run() {
            if (lastWeight != 0 && listener != null && mBleState == 6) {
                changeMeasureState(7);
            }
        }
    };

    /**
     * 发送用户信息数据 （0x13命令）
     *
     * @param serviceUUID
     */
    private void sendScaleSettings(final UUID serviceUUID, int scaleUnit, int lightTime) {
        // Maps the configured unit to a code the scale supports: 2 passes through, 4 needs
        // heightFeature or falls back to 1, 8 needs extendUnisScale or falls back to 2, and any
        // other value sends 1. For example, a config unit of 8 on a scale with bit 2 clear sends
        // 2.
        int unit = 1;
        switch (scaleUnit) {
            case 2:
                unit = 2;
                break;
            case 4:
                if (heightFeature) unit = 4;
                else unit = 1;
                break;
            case 8:
                if (extendUnisScale) unit = 8;
                else unit = 2;
                break;
        }

        // The 0x13 packet carries the unit, light interval, user height, age and a gender flag,
        // where gender 1 is sent as 0 and anything else as 1.
        byte[] data = CmdBuilder.buildCmd(
                0x13,
                sequenceNumber,
                unit,
                lightTime,
                mUser.getHeight(),
                mUser.calcAge(),
                (mUser.getGender() == 1) ? 0 : 1
        );
        listener.onWriteScaleData(serviceUUID, data);
    }

    @RequiresApi(api = 18)
    @Override
    public void onDataReceived(UUID serviceUUID, byte[] data) {
        // decodeData repeats this null check, so both entry points ignore a null packet.
        if (data == null) {
            return;
        }
        decodeData(serviceUUID, data);
    }

    /**
     * Builds a fresh BleUser from six fields of mUser. Live results get this copy, while stored
     * records in the 0x23 handler reference mUser directly.
     */
    private BleUser copyUser() {
        BleUser user = new BleUser();
        user.setAthleteType(mUser.getAthleteType());
        user.setBirthday(mUser.getBirthday());
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setUserId(mUser.getUserId());
        user.setClothesWeight(mUser.getClothesWeight());
        return user;
    }

    @Override
    public void decodeData(UUID serviceUUID, byte[] data) {
        if (data == null) {
            return;
        }
        byte command = data[0];//命令
        switch (command) {
            case 0x10:
                // 0x10 packets shorter than 16 bytes are dropped, because subtype 4 reads byte 15.
                if (data.length < 16) return;
                // Weight is read from bytes 3–4 and height from bytes 11–12 in tenths, so a raw
                // 1705 gives 170.5. Impedance z100 is read from bytes 6–7 and z50 from bytes 8–9;
                // byte 5 selects the subtype.
                double weight = decodeWeight(ConvertUtils.bytes2Int(data[3], data[4]), heightDivisor);
                this.height = ConvertUtils.bytes2Int(data[11], data[12]) * 0.1;
                int z100 = ConvertUtils.bytes2Int(data[6], data[7]);
                int z50 = ConvertUtils.bytes2Int(data[8], data[9]);
                //重量测量结果信息
                if (data[5] == 0) {
                    // Subtype 0 is a live reading: it enters state 6, remembers the weight and
                    // time for the stability check, reports the weight, and restarts the 1500 ms
                    // stability timer.
                    changeMeasureState(6);
                    lastWeight = weight;
                    lastWeightTime = System.currentTimeMillis();
                    this.listener.onGetRealTimeWeight(weight, 0d);
                    mHandler.removeCallbacks(stableWeightTask);
                    // A zero weight cancels the pending stability task without posting a new one,
                    // so an empty platform never reaches state 7.
                    if (weight > 0) {
                        mHandler.postDelayed(stableWeightTask, 1500);
                    }
                }
                //特征64阻抗测量结果信息
                else if (data[5] == 1) {
                    // Only heart-rate scales are acknowledged for subtype 1; other scales get no
                    // 0x10 response here.
                    if (heartRateScale) {
                        byte[] positive = CmdBuilder.buildResponse(sequenceNumber, 0x10);
                        this.listener.onWriteScaleData(serviceUUID, positive);
                    }
                    //--判断本次测量后是否有完整的阻抗测试
                    if (z100 >= 60000) z100 = 0;
                    if (z50 >= 60000) z50 = 0;
                    //如果重量和上次的一样， 并且时间超过4500ms，那么就认为有了完整的阻测量
                    boolean isStable = (lastWeight == weight) && ((System.currentTimeMillis() - lastWeightTime) >= 4500L);
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "本次测量时是否有完整的阻抗测量：" + isStable);
                    BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), z100, z50, isStable);
                    scaleData.setHeight(height);
                    scaleData.setHeightMode(heightMode);

                    ScaleMeasuredBean bean = buildBean(scaleData, copyUser());
                    // A non-heart-rate scale delivers the record once: after state 9 is set,
                    // repeated result packets are not delivered again. A heart-rate scale only
                    // enters state 8 and drops this record, leaving delivery to the later subtype
                    // 2 packet.
                    if (!heartRateScale) {
                        if (mBleState != 9) {
                            changeMeasureState(9);
                            this.listener.onGetData(bean);
                        }
                    } else {
                        //心率的秤，直到心率测量完毕后才回调给APP
                        changeMeasureState(8);
                    }
                    // Called for every subtype 1 packet, whether or not a record was delivered.
                    this.listener.getStableWeightData(weight);
                }
                //特征Pid & 64 超声波和阻抗测量结果信息
                else if (data[5] == 2) {
                    // Subtype 2 is always acknowledged and adds the unsigned heart rate from byte
                    // 10; it shares the once-only state 9 guard.
                    byte[] positive = CmdBuilder.buildResponse(sequenceNumber, 0x10);
                    this.listener.onWriteScaleData(serviceUUID, positive);
                    //--判断本次测量后是否有完整的阻抗测试
                    if (z100 >= 60000) z100 = 0;
                    if (z50 >= 60000) z50 = 0;
                    //如果重量和上次的一样， 并且时间超过4500ms，那么就认为有了完整的阻测量
                    boolean isStable = (lastWeight == weight) && ((System.currentTimeMillis() - lastWeightTime) >= 4500L);
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "本次测量时是否有完整的阻抗测量：" + isStable);
                    BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), z100, z50, isStable);
                    scaleData.setHeight(height);
                    scaleData.setHeightMode(heightMode);
                    scaleData.setHeartRate(data[10] & 0xff);
                    ScaleMeasuredBean bean = buildBean(scaleData, copyUser());
                    if (mBleState != 9) {
                        changeMeasureState(9);
                        this.listener.onGetData(bean);
                    }
                }
                else if (data[5] == 3) {

                }
                //单次超声波和心率测量结果
                else if (data[5] == 4) {
                    // heightMode is stored before the check, so a nonzero mode updates it for
                    // later records without producing a record or an acknowledgement.
                    heightMode = data[15];
                    if (data[15] == 0) {
                        byte[] positive = CmdBuilder.buildResponse(sequenceNumber, 0x10);
                        this.listener.onWriteScaleData(serviceUUID, positive);
                        //--判断本次测量后是否有完整的阻抗测试
                        if (z100 >= 60000) z100 = 0;
                        if (z50 >= 60000) z50 = 0;
                        //如果重量和上次的一样， 并且时间超过4500ms，那么就认为有了完整的阻测量
                        boolean isStable = (lastWeight == weight) && ((System.currentTimeMillis() - lastWeightTime) >= 4500L);
                        QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "本次测量时是否有完整的阻抗测量：" + isStable);
                        BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), z100, z50, isStable);
                        scaleData.setHeight(height);
                        scaleData.setHeightMode(heightMode);
                        scaleData.setHeartRate(data[10] & 0xff);
                        ScaleMeasuredBean bean = buildBean(scaleData, copyUser());
                        if (mBleState != 9) {
                            changeMeasureState(9);
                            this.listener.onGetData(bean);
                        }
                    }
                }
                else if (data[5] == 5) {

                }
                break;
            case 0x12:
                // The sequence number is read before the length check, so even a short 0x12 packet
                // updates it.
                sequenceNumber = ConvertUtils.byte2Int(data[2]);
                if (data.length < 15) return;
                // 获取当前存储数据长度
                storedDataCount = data[13];
                // 第一次定义为重置命令，需要发送用户信息
                if (!initialized && mBleState == 1) {
                    initialized = true;
                    changeMeasureState(5);
                }

                // Bytes 9 and 11 give the scale and BLE versions, which are pushed to the
                // real-scale-info listener when one is registered.
                scaleVersion = data[9];
                bleVersion = data[11];
                scaleInfo.setBleVersion(bleVersion);
                scaleInfo.setScaleVersion(scaleVersion);
                RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                if (realScaleInfoListener != null) {
                    realScaleInfoListener.onScaleInfo(scaleInfo);
                }
                // 获取体重计量单位
                this.heightDivisor = ((data[10] & 0x01) == 0x01) ? 100 : 10;
                //判断是否是充电款 ，如果是，则发送读取电量的命令
                charging = (((data[10] >> 4) & 0x01) == 0x01);
                heartRateScale = (((data[10] >> 5) & 0x01) == 0x01);
                heightFeature = ((data[10] >> 1) & 0x01) == 1;
                extendUnisScale = ((data[10] >> 2) & 0x01) == 1;
                // A missing config falls back to unit 1 and light interval 0x10.
                BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
                int unit = config == null ? 1 : config.getScaleUnit();
                int lightTime = config == null ? 0x10 : config.getLightInterval();

                // The handshake runs in a fixed order: the settings packet first, then the
                // heart-rate flag to the listener, then the battery request or -1, then the time
                // sync.
                sendScaleSettings(serviceUUID, unit, lightTime);
                this.listener.isHeartRateScale(heartRateScale);
                if (charging) {
                    QNLogUtils.log("HeightScaleDecoderImpl", "充电款秤");
                    // The battery read is delayed 100 ms, so it goes out after the settings and
                    // time packets written in this call.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QNLogUtils.log("HeightScaleDecoderImpl", "发送读取命令");
                            listener.readBattery(serviceUUID);
                        }
                    }, 100);
                } else {
                    this.listener.onGetBatteryInfo(-1);
                }
                //获取当前时间（秒）
                syncTimeSeconds = System.currentTimeMillis() / 1000;
                int[] timeArr = new int[4];
                for (int i = 0; i < timeArr.length; i++) {
                    timeArr[i] = (int) (syncTimeSeconds >> i * 8) & 0xFF;
                }
                byte[] set_time = CmdBuilder.buildCmd(0x20, sequenceNumber, timeArr);
                this.listener.onWriteScaleData(serviceUUID, set_time);
                break;
            // 0x14 only resends the time sync, using the sequence number from the last 0x12.
            case 0x14:
                //获取当前时间（秒）
                syncTimeSeconds = System.currentTimeMillis() / 1000;
                int[] timeBytes = new int[4];
                for (int i = 0; i < timeBytes.length; i++) {
                    timeBytes[i] = (int) (syncTimeSeconds >> i * 8) & 0xFF;
                }
                byte[] set_time_data = CmdBuilder.buildCmd(0x20, sequenceNumber, timeBytes);
                this.listener.onWriteScaleData(serviceUUID, set_time_data);
                break;
            case 0x21:
                //将数据发送给秤
                if (storedDataCount > 0) {
                    byte[] require_data = CmdBuilder.buildCmd(0x22, sequenceNumber, new int[0]);
                    this.listener.onWriteScaleData(serviceUUID, require_data);
                }
                break;
            case 0x23:
                // A stored record has the timestamp in bytes 4–7 (little-endian seconds), weight
                // in 8–9, impedance in 10–13, heart rate in 14 and height in tenths in 15–16.
                double stored_weight = decodeWeight(ConvertUtils.bytes2Int(data[8], data[9]), heightDivisor);

                this.height = ConvertUtils.bytes2Int(data[15], data[16]) * 0.1;//目前是测量通用单位cm为单位

                // A zero-weight record is skipped after the height has already been updated, and
                // it is not counted toward the list.
                if (stored_weight == 0) return;
                // Each byte is masked into its own 8-bit lane before the sum; the seconds value is
                // then scaled to milliseconds for the Date.
                long store_timestamp = (((data[7] << 24) & 0xff000000) + ((data[6] << 16) & 0x00ff0000) + ((data[5] << 8) & 0x0000ff00) + (data[4] & 0x000000ff)) * 1000L;
                QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "测量时间戳为：" + store_timestamp);
                int stored_z100 = ConvertUtils.bytes2Int(data[10], data[11]);
                int stored_z50 = ConvertUtils.bytes2Int(data[12], data[13]);
                if (stored_z100 >= 60000) stored_z100 = 0;
                if (stored_z50 >= 60000) stored_z50 = 0;
                // Stored records are always built with isStable false.
                BleScaleData scaleData = buildData(stored_weight, new Date(store_timestamp), stored_z100, stored_z50, false);
                scaleData.setHeight(height);
                scaleData.setHeightMode(heightMode);
                if (heartRateScale) {
                    scaleData.setHeartRate(data[14] & 0xff);
                }
                ScaleMeasuredBean storedBean = buildBean(scaleData, mUser);
                this.measuredList.add(storedBean);
                QNLogUtils.log("HeightScaleDecoderImpl", "storeList:" + measuredList.size());
                // The list is delivered when a record's index in byte 3 equals storedDataCount.
                // With a count of 3, the record whose byte 3 is 3 triggers delivery.
                if (data[3] == storedDataCount && measuredList.size() > 0) {
                    this.listener.onGetStoreData(measuredList);
                }
                break;

            //WiFi配网 启动wifi配网回复 0x61 启动wifi 0x60
            case 0x61:
                // 0x61 answers the 0x60 start command. It stops the retry task and restores the
                // retry budget before checking byte 2, where 1 means accepted and anything else
                // gives state 21.
                wifiRetryCount = 3;
                mHandler.removeCallbacks(wifiConfigTask);
                if (data[2] != 0x01) {//wifi键 启动wifi配网失败，重试
                    changeMeasureState(21);
                    return;
                }
                sendWifiChunk(true);
                break;
            //WiFi配网 设置wifi名称回复 0x63 设置wifi名字0x62
            case 0x63:
                // chunkIndex counts name chunks already sent, so a reply arriving before any chunk
                // is ignored. When the count reaches the list size, 0x64 announces the password
                // phase, with the password chunk count in the sequence field.
                if (wifiNameChunks == null || chunkIndex == 0) return;
                //wifi名字发送完毕，进入wifi密码的设置
                if (chunkIndex == wifiNameChunks.size()) {
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送设置wifi名字的命令完成");
                    if (wifiPasswordChunks != null) {
                        chunkIndex = 0;
                        byte[] wifiPasswordPkg = CmdBuilder.buildCmd(0x64, wifiPasswordChunks.size(), new int[0]);
                        listener.onWriteScaleData(serviceUUID, wifiPasswordPkg);
                    } else {
                        changeMeasureState(21);
                    }
                } else {
                    //还没发送完，继续下一个数据拆包发送
                    sendWifiChunk(true);
                }
                break;
            //WiFi配网 启动wifi密码设置回复
            case 0x65:
                // 0x65 answers 0x64; on success the first password chunk is sent.
                if (data[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                }
                sendWifiChunk(false);
                break;
            //WiFi配网 设置wifi密码回复
            case 0x67:
                if (wifiPasswordChunks == null || chunkIndex == 0) return;

                // The greater-than test covers an empty password: sendWifiChunk sends one empty
                // 0x66 with index 1, and its reply finds 1 > 0 and finishes the phase.
                if (chunkIndex == wifiPasswordChunks.size() || chunkIndex > wifiPasswordChunks.size()) {
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送设置wifi秘钥命令完成");
                    // After the password, state 30 is reported and 0x68 announces the server URL
                    // phase, with the server chunk count in the sequence field.
                    changeMeasureState(30);

                    urlChunkIndex = 0;
                    byte[] url = CmdBuilder.buildCmd(0x68, serverUrlChunks.size(), new int[0]);
                    listener.onWriteScaleData(serviceUUID, url);
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "启动服务器配置的命令");
                } else {
                    sendWifiChunk(false);
                }
                break;
            //WiFi配网 设置服务端响应消息
            case 0x69:
                // 0x69 answers 0x68; on success the first server URL chunk is sent, and failure
                // gives state 31.
                if (data[2] != 0x01) {
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "server ip设置失败");
                    changeMeasureState(31);
                    return;
                } else {
                    //启动成功继续发送数据
                    sendUrlChunk(0);
                }
                break;
            //WiFi配网 服务端响应 0x6B 服务端请求0x6A
            case 0x6B:
                if (serverUrlChunks == null || urlChunkIndex == 0) return;

                // Once every server chunk has been acknowledged, urlChunkIndex is reset for reuse
                // by the firmware URL phase, which 0x6E then announces.
                if (urlChunkIndex == serverUrlChunks.size()) {
                    urlChunkIndex = 0;
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "serverURL数据发送完成");
                    //启动fota的设置
                    byte[] fotaRequest = CmdBuilder.buildCmd(0x6E, fotaUrlChunks.size(), new int[0]);
                    listener.onWriteScaleData(serviceUUID, fotaRequest);
                } else {
                    sendUrlChunk(0);
                }
                break;
            //WiFi配网 OTA配置请求回复
            case 0x6F:
                // 0x6F answers 0x6E; on success the first firmware URL chunk is sent.
                if (data[2] != 0x01) {
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "启动fotaurl设置失败");
                    changeMeasureState(31);
                    return;
                } else {
                    //启动成功继续发送数据
                    sendUrlChunk(1);
                }
                break;
            //WiFi配网 FOTA固件升级地址发送
            case 0x71:
                if (fotaUrlChunks == null || urlChunkIndex == 0) return;

                // After the last firmware URL chunk, the key is sent as ASCII in one 0x72 extended
                // command.
                if (urlChunkIndex == fotaUrlChunks.size()) {
                    urlChunkIndex = 0;
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "fotaurl数据发送完成");
                    //启动加密密钥的设置
                    byte[] keyRequest = CmdBuilder.buildExtendedCmd(0x72, 1, ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(encryptionKey)));
                    listener.onWriteScaleData(serviceUUID, keyRequest);
                } else {
                    sendUrlChunk(1);
                }
                break;
            //WiFi配网 AES密钥设置回复 0x73 启动加密密码设置0x72
            case 0x73:
                // 0x73 ends the server configuration: state 32 on success, 31 on failure.
                if (data[2] != 0x01) {
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "加密密钥设置失败");
                    changeMeasureState(31);
                    return;
                }
                changeMeasureState(32);
                QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "加密密钥设置成功");
                QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI服务器配置完成");
                break;
            //WiFi配网 秤端配网结果回复
            case 0x74:
                // 0x74 reports whether the scale joined the network. On success the code
                // acknowledges with 0x75 and immediately asks for the connection result with 0x76.
                if (data[2] != 0x01) {
                    changeMeasureState(21);
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "秤端配网失败");
                    return;
                }
                QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "秤端配网成功");
                byte[] doneResponse = CmdBuilder.buildCmd(0x75, 1, new int[0]);
                listener.onWriteScaleData(serviceUUID, doneResponse);
                byte[] resultRequest = CmdBuilder.buildCmd(0x76, 1, new int[0]);
                listener.onWriteScaleData(serviceUUID, resultRequest);
                break;
            //WiFi配网 读取wifi结果回复
            case 0x77:
                // 0x77 carries that result: state 34 when byte 2 is 1, otherwise state 35.
                if (data[2] == 0x01) {
                    changeMeasureState(34);
                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "wifi已成功");
                } else {
                    changeMeasureState(35);

                    QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "wifi未连接");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends 0x60 with the name chunk count and reposts itself every 400 ms until a 0x61 reply
     * removes it. With no reply, sends go out at 0, 400 and 800 ms, and the run at 1200 ms sets
     * state 21 and stops. Resetting chunkIndex makes the name phase restart at its first chunk.
     */
    private Runnable wifiConfigTask = new Runnable() {
        @Override
        public void run() {
            if (wifiRetryCount <= 0) {
                QNLogUtils.error("HeightScaleDecoderImpl", "已经发送了三次启动wifi配网的命令了");
                changeMeasureState(21);
            } else {
                chunkIndex = 0;
                byte[] wifi = CmdBuilder.buildCmd(0x60, wifiNameChunks.size(), new int[0]);
                listener.onWriteScaleData(null, wifi);
                //发送重试次数-1
                wifiRetryCount--;
                QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送开启wifi配网命令");
                mHandler.postDelayed(wifiConfigTask, 400);
            }
        }
    };

    /**
     * Shared by the name and password phases and reset between them. After each send it equals the
     * number of chunks sent so far.
     */
    private int chunkIndex;//当前发送的下标
    private ArrayList<byte[]> wifiNameChunks;//wifi名字的分包集合
    private ArrayList<byte[]> wifiPasswordChunks;//wifi密码的分包集合

    /**
     * 发送wifi的文档详情
     *
     * @param isName 是否是发送wifi名字 否则发送的wifi密码
     */
    private void sendWifiChunk(boolean isName) {
        // The incremented index is 1-based and goes into the packet's sequence field, so the first
        // chunk is sent as number 1.
        int command = isName ? 0x62 : 0x66;
        ArrayList<byte[]> chunks = isName ? wifiNameChunks : wifiPasswordChunks;

        if (isName) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送设置wifi名称命令");
        } else {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送设置wifi密码命令");
        }

        if (chunks == null) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "构建WIFI配网命令数据异常");
            return;
        }

        byte[] data;
        // An empty list still sends one empty packet, so the scale's reply can finish the phase;
        // an index past the end logs and sends nothing.
        if (!chunks.isEmpty()) {
            if (chunkIndex > chunks.size() - 1) {
                QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "构建WIFI配网命令条数异常");
                return;
            }
            int[] values = ConvertUtils.bytes2Ints(chunks.get(chunkIndex));
            chunkIndex++;
            data = CmdBuilder.buildCmd(command, chunkIndex, values);
        } else {
            chunkIndex++;
            data = CmdBuilder.buildCmd(command, chunkIndex, new int[0]);
        }

        listener.onWriteScaleData(null, data);
    }

    /**
     * 期间的分包下标
     */
    private int urlChunkIndex = 0;
    private ArrayList<byte[]> serverUrlChunks;//服务器配置的地址分包集合
    private ArrayList<byte[]> fotaUrlChunks;//固件升级地址的分包集合
    private String encryptionKey;//加密密钥

    /**
     * 发送配置url
     *
     * @param type 0 发送服务器地址，否则发送固件升级地址
     */
    private void sendUrlChunk(int type) {
        int command = type == 0 ? 0x6A : 0x70;
        ArrayList<byte[]> chunks = type == 0 ? serverUrlChunks : fotaUrlChunks;
        if (type == 0) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送设置server URL命令");
        } else {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "发送设置fota lUrl命令");
        }

        // With a null or empty list, or an index past the end, nothing is written, so no reply
        // arrives to move the exchange on.
        if (chunks == null || chunks.isEmpty()) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "构建配置服务器命令数据异常");
            return;
        }

        if (urlChunkIndex > chunks.size() - 1) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "构建配置服务器命令条数异常");
            return;
        }

        // As with Wi-Fi chunks, the index is incremented before building, so chunks are sent as
        // numbers 1, 2 and so on.
        int[] values = ConvertUtils.bytes2Ints(chunks.get(urlChunkIndex));
        urlChunkIndex++;
        byte[] data = CmdBuilder.buildCmd(command, urlChunkIndex, values);
        listener.onWriteScaleData(null, data);
    }

    /**
     * 发送对应的wifi信息
     */
    @Override
    public boolean sendWIFIInfo(HeightScaleWiFIInfo info) {
        // Validates everything before touching shared state, failing with state 201 for a missing
        // name, 202 for an over-long password, and 26, 28 or 29 for an empty server URL, firmware
        // URL or key. Returning true only means the exchange started; its outcome arrives later as
        // state changes.
        String wifiName = info.getWifiName();
        String wifiPassWord = info.getWifiPassword();
        String serverUrl = info.getServerUrl();
        String fotaUrl = info.getFotaUrl();
        String encryptKey = info.getEncryptionKey();

        QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "设置的wifi名称为：" + wifiName + "，密码为：" + (TextUtils.isEmpty(wifiPassWord) ? "" : "******") + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);

        if (wifiName == null) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI名称为空，不能设置");
            changeMeasureState(201);
            return false;
        }

        byte[] passwordArray;
        if (TextUtils.isEmpty(wifiPassWord)) {
            passwordArray = new byte[0];
        } else {
            passwordArray = ConvertUtils.strToAscii(wifiPassWord);
        }
        // The name is sent as NO_WRAP Base64 text, so any bytes travel as ASCII.
        String wifiName_b64 = Base64.encodeToString(wifiName.getBytes(), Base64.NO_WRAP);
        byte[] nameArray = ConvertUtils.strToAscii(wifiName_b64);

        // The 32-character limit applies to the raw name, not its Base64 form. A 32-byte name
        // becomes 44 Base64 characters.
        if (info.getWifiName().length() > 32) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI名称超过32位");
            changeMeasureState(201);
            return false;
        }

        // The password limit counts ASCII bytes; an empty password becomes an empty chunk list
        // rather than null.
        if (passwordArray.length > 64) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI密钥超过64位");
            changeMeasureState(202);
            return false;
        }

        if (TextUtils.isEmpty(serverUrl)) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI配置服务器地址为空");
            changeMeasureState(26);
            return false;
        }
        if (TextUtils.isEmpty(fotaUrl)) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI配置OTA地址为空");
            changeMeasureState(28);
            return false;
        }
        if (TextUtils.isEmpty(encryptKey)) {
            QNLogUtils.logAndWrite("HeightScaleDecoderImpl", "WIFI配置加密密钥为空");
            changeMeasureState(29);
            return false;
        }

        // All chunk lists are rebuilt on each call, replacing those from an earlier attempt.
        this.wifiNameChunks = ConvertUtils.splitArray(nameArray, 16, 16);
        this.wifiPasswordChunks = passwordArray.length > 0 ? ConvertUtils.splitArray(passwordArray, 16, 16) : new ArrayList<byte[]>();
        this.encryptionKey = encryptKey;

        byte[] serverUrlArray = ConvertUtils.strToAscii(serverUrl);
        byte[] fotaUrlArray = ConvertUtils.strToAscii(fotaUrl);
        this.serverUrlChunks = ConvertUtils.splitArray(serverUrlArray, 16, 16);
        this.fotaUrlChunks = ConvertUtils.splitArray(fotaUrlArray, 16, 16);
        // chunkIndex is reset each time wifiConfigTask sends 0x60. Each attempt starts with the
        // full retry budget, also after a timed-out one.
        this.urlChunkIndex = 0;
        this.wifiRetryCount = 3;

        // State 20 marks the start of configuration, before the first 0x60 is posted to the
        // handler.
        changeMeasureState(20);

        mHandler.post(wifiConfigTask);
        return true;

    }
}
