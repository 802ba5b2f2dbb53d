/*
 * How a scan delivers each result and its single failure code.
 */
package com.dravanex.qnble.scanner;

/**
 * 扫描回调
 */
public interface ScanCallback {

    void onScan(ScanResult result);

    /**
     * @param errorCode 2、4、5 为系统扫描失败码，7 为拿不到扫描器
     */
    void onFail(int errorCode);
}
