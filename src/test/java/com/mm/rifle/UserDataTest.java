/*
 * Checks the limits BoundedJsonMap keeps. Keys are cut to 100 characters and string values to 500.
 * A key's first value stays, the map holds at most fifty keys, and changing a key's value type is
 * refused. Null or over-long input throws while Config.logEnabled is on and is skipped while it is
 * off.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BoundedJsonMap and the StringLimiter it cuts with. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

    @After
    public void loggingOff() {
        // Config.logEnabled is static, so it is set off again after each test.
        Config.logEnabled = false;
    }

    @Test
    public void cutsKeysAndValuesKeepsTheFirstValueAndStopsAtFifty() throws Exception {
        Config.logEnabled = false;
        BoundedJsonMap map = new BoundedJsonMap();
        String key = repeat('k', 100);
        // Both long keys cut to the same 100 'k's. The 600-character value is cut to 500 and
        // stays, and the later "later" is ignored.
        map.putString(key + "first", repeat('v', 600));
        map.putString(key + "second", "later");
        map.putNumber("count", 1);
        // Same key, same number type: 2.5 is ignored and count stays 1.
        map.putNumber("count", 2.5);

        JSONObject values = map.getValues();
        assertEquals(repeat('v', 500), values.getString(key));
        assertEquals(1, values.getInt("count"));

        // Two keys are already in; key0 to key47 bring the total to fifty, and key48 onward are
        // dropped.
        for (int i = 0; i < 60; i++) {
            map.putString("key" + i, "value");
        }
        assertEquals(50, values.length());
        assertFalse(values.has("key48"));
        // Past fifty keys even a changed type is ignored.
        map.putString("count", "text");
        assertEquals(1, values.getInt("count"));
    }

    @Test
    public void changingTheValueTypeThrows() {
        BoundedJsonMap map = new BoundedJsonMap();
        map.putString("plan", "pro");
        try {
            // A key that holds a string can't take a number; the RuntimeException's message is
            // checked.
            map.putNumber("plan", 1);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("value type can not be changed", expected.getMessage());
        }
    }

    @Test
    public void nullsAndLongTextThrowWhileLoggingIsOnAndAreSkippedWhenOff() throws Exception {
        Config.logEnabled = true;
        BoundedJsonMap strict = new BoundedJsonMap();
        try {
            strict.putString("key", null);
            fail();
        } catch (NullPointerException expected) {
            assertEquals("value must not be null", expected.getMessage());
        }
        try {
            // 101 characters is one over the key limit; with logging on this throws and stores
            // nothing.
            strict.putNumber(repeat('k', 101), 1);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(0, strict.getValues().length());
        }

        Config.logEnabled = false;
        BoundedJsonMap lenient = new BoundedJsonMap();
        // With logging off, a null key and a null number are both skipped without an exception.
        lenient.putString(null, "value");
        lenient.putNumber("key", null);
        assertEquals(0, lenient.getValues().length());
    }

    /**
     * Builds a string of count copies of c; LogWriterTest uses it too.
     */
    static String repeat(char c, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(c);
        }
        return builder.toString();
    }
}
