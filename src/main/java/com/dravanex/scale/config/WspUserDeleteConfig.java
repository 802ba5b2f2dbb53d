/*
 * One process-wide list of VisitUser entries, stored by reference. It is null until set, so
 * readers must handle both null and an empty list.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.List;

/**
 * APP 里已删除、秤端还要删除的用户，连接时发给秤一次
 */
public class WspUserDeleteConfig {

    private List<VisitUser> deleteUser;

    private WspUserDeleteConfig() {
    }

    public static WspUserDeleteConfig getInstance() {
        return SingletonHolder.instance;
    }

    public List<VisitUser> getDeleteUser() {
        return deleteUser;
    }

    public void setDeleteUser(List<VisitUser> deleteUser) {
        this.deleteUser = deleteUser;
    }

    private static class SingletonHolder {
        private static WspUserDeleteConfig instance = new WspUserDeleteConfig();
    }
}
