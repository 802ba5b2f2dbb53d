/*
 * Turns app-level scale operations into GATT writes and reads through the shared BleManager.
 * SIG-defined operations write fixed little-endian layouts to the Current Time, User Control Point
 * and User Data characteristics. All other operations go through sendVendor, which frames a
 * command and its arguments with CmdBuilder and stamps each frame with a rolling sequence number.
 * Call order matters: a consent write selects the user that a later delete or user data write acts
 * on.
 */
package com.dravanex.scale.wsp.command;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static com.dravanex.scale.wsp.ble.WspBleManager.*;

/**
 * 向 WSP 秤写命令。蓝牙 SIG 服务定义了的操作按 SIG 格式写，其余的是写到厂商通道的厂商帧
 */
public class WspCommandSender {

    /**
     * User Control Point 操作码
     */
    public static final int UCP_REGISTER_USER = 0x01;
    public static final int UCP_CONSENT = 0x02;
    public static final int UCP_DELETE_USER = 0x03;

    /**
     * 厂商命令
     */
    public static final int CMD_SET_LOCATION = 0x30;
    public static final int CMD_SEND_USER_ID = 0x31;
    public static final int CMD_SET_INDICATE_CONFIG = 0x32;
    public static final int CMD_SET_SCALE_UNIT = 0x33;
    public static final int CMD_UPDATE_MEASURE_RECORD = 0x34;
    public static final int CMD_USER_DEFINED_DELETE = 0x35;
    public static final int CMD_CLEAR_USER_DELETE_LIST = 0x36;
    public static final int CMD_CLEAR_DELETE_LIST = 0x37;
    public static final int CMD_REQUEST_FEATURE_VALUE = 0x38;
    public static final int CMD_REQUEST_BODY_COMPOSITION = 0x39;

    private final BleManager bleManager;
    /**
     * Incremented once per vendor frame and masked to 0–255, so the frame after 255 carries 0; SIG
     * writes and sendRawData leave it unchanged.
     */
    private int sequence;

    public WspCommandSender(BleManager bleManager) {
        this.bleManager = bleManager;
    }

    /**
     * Current Time：年（小端两字节）、月、日、时、分、秒、星期（1 为周一）、1/256 秒、调整原因
     */
    public void syncTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        // Calendar counts Sunday as 1 through Saturday as 7, and this formula makes Monday 1 and
        // Sunday 7: Monday (2) gives (2 + 5) % 7 + 1 = 1, and Sunday (1) gives 7.
        int dayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // The year 2024 is 0x07E8 and is sent as 0xE8 then 0x07. Calendar months start at 0, hence
        // the +1. The two trailing zeros fill the fraction and adjust-reason fields.
        byte[] value = {(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), (byte) dayOfWeek, 0, 0};
        bleManager.writeCharacteristic(CURRENT_TIME_SERVICE, CURRENT_TIME, value);
    }

    /**
     * 注册新用户，密钥作为 consent code
     */
    public void registerUser(int key) {
        // Only the low 16 bits of key are sent, low byte first.
        writeControlPoint(new byte[]{UCP_REGISTER_USER, (byte) key, (byte) (key >> 8)});
    }

    public void visitUser(int userIndex, int key) {
        writeControlPoint(new byte[]{UCP_CONSENT, (byte) userIndex, (byte) key, (byte) (key >> 8)});
    }

    /**
     * 先访问该用户，再删除当前用户
     */
    public void deleteUser(int userIndex, int key) {
        visitUser(userIndex, key);
        // The delete opcode carries no index, which is why the consent write has to come first.
        writeControlPoint(new byte[]{UCP_DELETE_USER});
    }

    public void deleteUsers(List<VisitUser> users) {
        // Each user gets its own consent-then-delete pair; an empty list writes nothing.
        for (VisitUser user : users) {
            deleteUser(user.getUserIndex(), user.getKey());
        }
    }

    /**
     * 访问该用户后写 User Data：生日、性别（0 男 1 女）、身高（cm），最后写 Database Change Increment
     */
    public void syncUserInfo(UserInfo info) {
        visitUser(info.getUserIndex(), info.getUserKey());
        if (info.getBirthday() != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(info.getBirthday());
            int year = c.get(Calendar.YEAR);
            bleManager.writeCharacteristic(USER_DATA_SERVICE, DATE_OF_BIRTH, new byte[]{(byte) year, (byte) (year >> 8),
                    (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH)});
        }
        // BleUser uses 1 for male, but this characteristic takes 0 for male, so 1 maps to 0 and
        // every other value maps to 1.
        bleManager.writeCharacteristic(USER_DATA_SERVICE, GENDER, new byte[]{(byte) (info.getGender() == 1 ? 0 : 1)});
        // Height is sent as two little-endian bytes: 175 goes as 0xAF then 0x00.
        bleManager.writeCharacteristic(USER_DATA_SERVICE, HEIGHT, new byte[]{(byte) info.getHeight(), (byte) (info.getHeight() >> 8)});
        long increment = info.getChangeIncrement();
        // Only the low 32 bits of the increment are sent, least significant byte first.
        bleManager.writeCharacteristic(USER_DATA_SERVICE, DATABASE_CHANGE_INCREMENT,
                new byte[]{(byte) increment, (byte) (increment >> 8), (byte) (increment >> 16), (byte) (increment >> 24)});
    }

    public void readWeightFeature() {
        bleManager.readCharacteristic(WEIGHT_SCALE_SERVICE, WEIGHT_SCALE_FEATURE);
    }

    public void readBodyCompositionFeature() {
        bleManager.readCharacteristic(BODY_COMPOSITION_SERVICE, BODY_COMPOSITION_FEATURE);
    }

    /**
     * 经纬度各按百万分之一度的有符号四字节（大端）发送
     */
    public void setLocation(String longitude, String latitude) {
        // Degrees become millionths, so "116.397128" gives 116397128; a null or non-numeric string
        // throws before anything is sent.
        int lon = (int) Math.round(Double.parseDouble(longitude) * 1000000);
        int lat = (int) Math.round(Double.parseDouble(latitude) * 1000000);
        // Each coordinate is passed as the value shifted by 24, 16, 8 and 0, highest part first.
        sendVendor(CMD_SET_LOCATION, lon >> 24, lon >> 16, lon >> 8, lon, lat >> 24, lat >> 16, lat >> 8, lat);
    }

    public void sendUserId(int userIndex, int length, String userId) {
        int[] ascii = ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(userId));
        int[] values = new int[ascii.length + 2];
        values[0] = userIndex;
        // length is the caller's value; it is not computed from userId.
        values[1] = length;
        System.arraycopy(ascii, 0, values, 2, ascii.length);
        sendVendor(CMD_SEND_USER_ID, values);
    }

    /**
     * 显示项每项一位：体重、BMI、体脂、肌肉、水分依次为 bit0 到 bit4
     */
    public void setIndicateConfig(int userIndex, IndicateConfig config) {
        // Weight and body fat on with the rest off gives 1 | 4 = 5.
        int bits = (config.isShowWeight() ? 1 : 0)
                | (config.isShowBmi() ? 1 << 1 : 0)
                | (config.isShowBodyFat() ? 1 << 2 : 0)
                | (config.isShowMuscle() ? 1 << 3 : 0)
                | (config.isShowWater() ? 1 << 4 : 0);
        sendVendor(CMD_SET_INDICATE_CONFIG, userIndex, bits);
    }

    public void setScaleUnit(int unit) {
        sendVendor(CMD_SET_SCALE_UNIT, unit);
    }

    /**
     * 体重以 0.01 kg 为单位，两字节大端
     */
    public void updateMeasureRecord(int userIndex, double weight) {
        // Weight is rounded to hundredths: 65.43 becomes 6543, which is passed as 6543 >> 8 = 25
        // followed by 6543.
        int raw = (int) Math.round(weight * 100);
        sendVendor(CMD_UPDATE_MEASURE_RECORD, userIndex, raw >> 8, raw);
    }

    public void userDefinedDeleteUsers(List<VisitUser> users) {
        int[] indexes = new int[users.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = users.get(i).getUserIndex();
        }
        sendVendor(CMD_USER_DEFINED_DELETE, indexes);
    }

    public void clearUserDeleteList() {
        sendVendor(CMD_CLEAR_USER_DELETE_LIST);
    }

    public void clearDeleteList() {
        sendVendor(CMD_CLEAR_DELETE_LIST);
    }

    public void requestFeatureValue() {
        sendVendor(CMD_REQUEST_FEATURE_VALUE);
    }

    public void requestBodyComposition() {
        sendVendor(CMD_REQUEST_BODY_COMPOSITION);
    }

    public void sendRawData(byte[] bytes) {
        // The bytes go to the vendor write characteristic as they are, with no CmdBuilder framing
        // and no sequence number.
        bleManager.writeCharacteristic(VENDOR_SERVICE, VENDOR_WRITE, bytes);
    }

    private void writeControlPoint(byte[] value) {
        bleManager.writeCharacteristic(USER_DATA_SERVICE, USER_CONTROL_POINT, value);
    }

    private void sendVendor(int cmd, int... values) {
        // Because of the post-increment, the first vendor frame carries sequence 0.
        sendRawData(CmdBuilder.buildCmd(cmd, sequence++ & 0xFF, values));
    }
}
