/*
 * Builds the reply strings the JavaScript bridge returns: a JSON object for success, and the bare
 * strings "undefined" and "null" for bad input and unknown methods. Also holds a quoter that turns
 * text into a JavaScript string literal and a small chained JSON builder.
 */
package com.alnolia.phone.jsinterface;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeUtil {

    public static final String DATA = "data";

    public static final String CODE = "code";

    /**
     * Plain strings, not JSON, so page code must compare the returned text itself.
     */
    public static final String RETURN_NO_METHOD = "null";
    public static final String RETURN_ERROR = "undefined";

    /**
     * Produces an object with code 0 and an empty data object. If a put throws, the method returns
     * an empty string instead.
     */
    public static String getDefaultReturnString() {
        String result = "";
        JSONObject json = new JSONObject();
        try {
            json.put(CODE, 0);
            json.put(DATA, new JSONObject());
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The value as a JavaScript string literal for a "javascript:" URL; the web view percent-decodes
     * such a URL before it runs it, so % is escaped too.
     */
    public static String toJsStringArgument(String value) {
        // For example, a"b%c becomes "a\"b%25c". quote adds the surrounding quotes and escapes the
        // inner quote, then % is replaced.
        return JSONObject.quote(value).replace("%", "%25");
    }

    public static String getErrorReturnString() {
        return RETURN_ERROR;
    }

    public static String getNoMethodReturnString() {
        return RETURN_NO_METHOD;
    }

    /**
     * Each put returns the builder so that calls can be chained, and a repeated name replaces the
     * earlier value. build gives "{}" when nothing was put.
     */
    public static class ResuleBuilder {
        private JSONObject json = new JSONObject();

        public ResuleBuilder() {
        }

        public ResuleBuilder put(String name, String value) throws JSONException {
            if (json != null) {
                json.put(name, value);
            }
            return this;
        }

        public ResuleBuilder put(String name, int value) throws JSONException {
            if (json != null) {
                json.put(name, value);
            }
            return this;
        }

        public ResuleBuilder put(String name, float value) throws JSONException {
            if (json != null) {
                json.put(name, value);
            }
            return this;
        }

        /**
         * org.json rejects NaN and infinite values with JSONException. The float overload widens
         * to double, so it rejects them the same way.
         */
        public ResuleBuilder put(String name, double value) throws JSONException {
            if (json != null) {
                json.put(name, value);
            }
            return this;
        }

        public ResuleBuilder put(String name, boolean value) throws JSONException {
            if (json != null) {
                json.put(name, value);
            }
            return this;
        }

        public String build() {
            return json != null ? json.toString() : null;
        }
    }
}
