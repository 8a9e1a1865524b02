// Stand-in for the container host: answers with the location the host set, else fails; on the request's handler.
package com.alipay.mobile.framework.service;

import android.os.Handler;
import android.os.Looper;

import com.alipay.mobile.common.lbs.LBSLocation;
import com.alipay.mobile.common.lbs.LBSLocationRequest;

public class LBSLocationManagerService {
    /**
     * The code onLocationFailed gets when the host knows no location.
     */
    public static final int ERROR_NO_LOCATION = 12;

    private volatile LBSLocation location;

    /**
     * Host side: the device's location, or null when it has none.
     */
    public void setLocation(LBSLocation location) {
        this.location = location;
    }

    public void locationWithRequest(LBSLocationRequest request, final OnLBSLocationListener listener) {
        final LBSLocation known = location;
        Handler handler = request.getmCallBackHandler();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (known != null) {
                    listener.onLocationUpdate(known);
                } else {
                    listener.onLocationFailed(ERROR_NO_LOCATION);
                }
            }
        });
    }
}
