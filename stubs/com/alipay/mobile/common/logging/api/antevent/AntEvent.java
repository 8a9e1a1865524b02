// Stand-in for the container host: a behaviour event, sent as one line to android.util.Log.
package com.alipay.mobile.common.logging.api.antevent;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AntEvent {
    private final Builder builder;

    private AntEvent(Builder builder) {
        this.builder = builder;
    }

    public void send() {
        Log.i("AntEvent", builder.eventId + " " + builder.bizType + " level=" + builder.loggerLevel + " " + builder.extParams);
    }

    public static class Builder {
        private String eventId;
        private String bizType;
        private int loggerLevel;
        private final Map<String, String> extParams = new LinkedHashMap<>();

        public Builder setEventID(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder setBizType(String bizType) {
            this.bizType = bizType;
            return this;
        }

        public Builder setLoggerLevel(int level) {
            this.loggerLevel = level;
            return this;
        }

        public Builder addExtParam(String key, String value) {
            extParams.put(key, value);
            return this;
        }

        public AntEvent build() {
            return new AntEvent(this);
        }
    }
}
