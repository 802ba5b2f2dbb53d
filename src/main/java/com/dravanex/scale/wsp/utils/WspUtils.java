/*
 * Helpers for the WSP scale: a check on coordinate text and a conversion of the app's user to the
 * profile sent to the scale.
 */
package com.dravanex.scale.wsp.utils;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.send.UserInfo;

public class WspUtils {

    /**
     * 是否是十进制的经纬度值，如 "121.47" 或 "-31.2"，绝对值不超过 180
     */
    public static boolean isLatOrLong(String value) {
        // Allows an optional minus, one to three integer digits and an optional fraction; a plus
        // sign or an exponent fails the pattern. The numeric check then rejects text like "181".
        if (value == null || !value.matches("-?\\d{1,3}(\\.\\d+)?")) {
            return false;
        }
        return Math.abs(Double.parseDouble(value)) <= 180;
    }

    public static UserInfo transBleUserToUserInfo(BleUser user) {
        // The change increment is the current time in seconds, so each conversion gives a value at
        // least as large as the one before.
        return new UserInfo(user.getUserIndex(), user.getUserKey(), user.getBirthday(), user.getGender(),
                user.getHeight(), System.currentTimeMillis() / 1000);
    }
}
