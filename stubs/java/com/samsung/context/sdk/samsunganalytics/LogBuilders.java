/*
 * Stand-in for the analytics service SDK's log builders (com.samsung.context.sdk.samsunganalytics.LogBuilders).
 * Each builder makes a plain map of the values it was given.
 */
package com.samsung.context.sdk.samsunganalytics;

import java.util.HashMap;
import java.util.Map;

public class LogBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> mLog = new HashMap<String, String>();

        public ScreenViewBuilder setScreenView(String screenView) {
            mLog.put("screen", screenView);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mLog);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mLog = new HashMap<String, String>();

        public EventBuilder setEventName(String eventName) {
            mLog.put("event", eventName);
            return this;
        }

        /**
         * The dimension entries go into the log beside the builder's own keys.
         */
        public EventBuilder setDimension(Map<String, String> dimension) {
            mLog.putAll(dimension);
            return this;
        }

        public EventBuilder setScreenView(String screenView) {
            mLog.put("screen", screenView);
            return this;
        }

        public EventBuilder setEventValue(long value) {
            mLog.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mLog);
        }
    }
}
