/*
 * An immutable result of a User Control Point register request, holding the scale's assigned index
 * when the request succeeded.
 */
package com.dravanex.scale.wsp.model.recieve;

import java.io.Serializable;

/**
 * 注册用户的结果，成功时带秤端分配的用户位置
 */
public class UserRegisterResult implements Serializable {
    private final boolean success;
    /**
     * -1 when registration failed or the reply had no parameter byte.
     */
    private final int userIndex;

    public UserRegisterResult(boolean success, int userIndex) {
        this.success = success;
        this.userIndex = userIndex;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getUserIndex() {
        return userIndex;
    }
}
