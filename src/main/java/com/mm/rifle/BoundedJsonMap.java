/*
 * Collects string and number values into a JSON object under fixed limits: keys are cut to 100
 * characters, string values to 500, and there are at most 50 entries. Both put methods share the
 * lazily created limiters and object under the instance lock, and a key keeps whichever value it
 * got first. When Config.logEnabled is true the limiters throw on null or overlong input instead
 * of logging it.
 */
package com.mm.rifle;

import org.json.JSONException;
import org.json.JSONObject;

class BoundedJsonMap {

    private StringLimiter keyLimiter;
    private StringLimiter valueLimiter;
    private JSONObject values;

    /**
     * Lazy setup happens here and in putNumber because either may be the first call; getValues
     * returns null until one of them has run.
     */
    public synchronized void putString(String key, String value) {
        if (values == null) {
            keyLimiter = new StringLimiter(100, Config.logEnabled);
            valueLimiter = new StringLimiter(500, Config.logEnabled);
            values = new JSONObject();
        }

        if (keyLimiter.checkNotNull(key, "key") || keyLimiter.checkNotNull(value, "value")) {
            return;
        }

        // The size check comes before the key lookup, so once 50 keys are stored every put returns
        // silently, even one that would change a key's type.
        if (values.length() >= 50) {
            return;
        }

        // Truncation can merge keys: two 120-character keys that share their first 100 characters
        // map to one entry, and the second put is ignored.
        key = keyLimiter.truncate(key);
        value = valueLimiter.truncate(value);

        if (!values.has(key)) {
            try {
                values.put(key, value);
            } catch (JSONException e) {
                Logger.printError(e);

                return;
            }
        } else {
            Object v = null;
            try {
                v = values.get(key);
            } catch (JSONException e) {
                Logger.printError(e);
            }

            // A put of the same type on an existing key keeps the old value; only a type change,
            // such as a number after a string, throws.
            if (v instanceof String) {
                return;
            }

            throw new RuntimeException("value type can not be changed");
        }
    }

    public synchronized void putNumber(String key, Number n) {
        if (values == null) {
            keyLimiter = new StringLimiter(100, Config.logEnabled);
            valueLimiter = new StringLimiter(500, Config.logEnabled);
            values = new JSONObject();
        }

        if (keyLimiter.checkNotNull(key, "key") || keyLimiter.checkNotNull(n, "value")) {
            return;
        }

        if (values.length() >= 50) {
            return;
        }

        key = keyLimiter.truncate(key);

        if (!values.has(key)) {
            try {
                values.put(key, n);
            } catch (JSONException e) {
                Logger.printError(e);

                return;
            }
        } else {
            Object v = null;
            try {
                v = values.get(key);
            } catch (JSONException e) {
                Logger.printError(e);
            }

            if (v instanceof Number) {
                return;
            }

            throw new RuntimeException("value type can not be changed");
        }
    }

    public JSONObject getValues() {
        return values;
    }

}
