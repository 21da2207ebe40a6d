/*
 * Builds a string map of event parameters through chained put calls. build returns the builder's
 * own map, so later puts on the same builder still change it.
 */
package com.alnolia.phone.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计事件参数
 */
public class EventParams {

    public static class EventParamsBuilder {
        private Map<String, String> params = new HashMap<String, String>();

        public EventParamsBuilder put(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return params;
        }
    }
}
