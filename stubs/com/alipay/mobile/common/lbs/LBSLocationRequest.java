// Stand-in for the container host: what a location request asks for, and the handler its answer goes to.
package com.alipay.mobile.common.lbs;

import android.os.Handler;

public class LBSLocationRequest {
    private String bizType;
    private long cacheTimeInterval;
    private long timeOut;
    private Handler callBackHandler;
    private boolean needAddress;
    private int reGeoLevel;

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public void setCacheTimeInterval(long millis) {
        this.cacheTimeInterval = millis;
    }

    public void setTimeOut(long millis) {
        this.timeOut = millis;
    }

    public void setmCallBackHandler(Handler handler) {
        this.callBackHandler = handler;
    }

    /**
     * Host side: the handler the answer goes to.
     */
    public Handler getmCallBackHandler() {
        return callBackHandler;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setReGeoLevel(int level) {
        this.reGeoLevel = level;
    }
}
