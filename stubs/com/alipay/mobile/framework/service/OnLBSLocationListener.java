// Stand-in for the container host: hears the answer to a location request.
package com.alipay.mobile.framework.service;

import com.alipay.mobile.common.lbs.LBSLocation;

public interface OnLBSLocationListener {
    void onLocationUpdate(LBSLocation location);

    void onLocationFailed(int errorCode);
}
