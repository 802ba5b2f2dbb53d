/*
 * An immutable result of a User Control Point consent request, true when the reply's result byte
 * was success.
 */
package com.dravanex.scale.wsp.model.recieve;

import java.io.Serializable;

/**
 * 访问用户的结果
 */
public class UserVisitResult implements Serializable {
    private final boolean success;

    public UserVisitResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
