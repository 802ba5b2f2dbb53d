/*
 * An immutable result for the scale's vendor frame about a custom multi-user delete; success means
 * its status byte equalled 0x01.
 */
package com.dravanex.scale.wsp.model.recieve;

import java.io.Serializable;

/**
 * 自定义删除多个用户的结果
 */
public class UserDefinedDeleteResult implements Serializable {
    private final boolean success;

    public UserDefinedDeleteResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
