// Stand-in for the container host: a location the host knows.
package com.alipay.mobile.common.lbs;

public class LBSLocation {
    private final double longitude;
    private final double latitude;
    private final String cityAdcode;
    private final String districtAdcode;

    public LBSLocation(double longitude, double latitude, String cityAdcode, String districtAdcode) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.cityAdcode = cityAdcode;
        this.districtAdcode = districtAdcode;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getCityAdcode() {
        return cityAdcode;
    }

    public String getDistrictAdcode() {
        return districtAdcode;
    }
}
