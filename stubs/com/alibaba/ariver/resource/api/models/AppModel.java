// Stand-in for the container host: the app's package description as the host gives it.
package com.alibaba.ariver.resource.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

public class AppModel implements Parcelable {
    private final AppInfoModel appInfoModel;
    private final JSONObject extendInfos;

    public AppModel(AppInfoModel appInfoModel, JSONObject extendInfos) {
        this.appInfoModel = appInfoModel;
        this.extendInfos = extendInfos;
    }

    public JSONObject getExtendInfos() {
        return extendInfos;
    }

    public AppInfoModel getAppInfoModel() {
        return appInfoModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appInfoModel == null ? null : appInfoModel.getAppId());
        dest.writeString(extendInfos == null ? null : extendInfos.toJSONString());
    }
}
