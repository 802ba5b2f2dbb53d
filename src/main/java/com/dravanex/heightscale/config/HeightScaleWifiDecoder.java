package com.dravanex.heightscale.config;

import com.dravanex.heightscale.model.HeightScaleWiFIInfo;

/**
 * 身高秤配网
 */
public interface HeightScaleWifiDecoder {

    /**
     * @return 配网流程已开始返回 true，信息不合法返回 false
     */
    boolean sendWIFIInfo(HeightScaleWiFIInfo info);
}
