/*
 * An immutable result of a User Control Point delete-user request, true when the reply's result
 * byte was success.
 */
package com.dravanex.scale.wsp.model.recieve;

import java.io.Serializable;

/**
 * 删除用户的结果
 */
public class UserDeleteResult implements Serializable {
    private final boolean success;

    public UserDeleteResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
