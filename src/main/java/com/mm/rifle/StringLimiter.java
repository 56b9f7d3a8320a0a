/*
 * Enforces length and non-null rules on strings, either throwing each violation or logging it, as
 * chosen by the flag given at construction.
 */
package com.mm.rifle;

public class StringLimiter {

    private boolean throwOnError;

    private final int maxLength;

    public StringLimiter(int maxLength, boolean throwOnError) {
        this.maxLength = maxLength;
        this.throwOnError = throwOnError;
    }

    /**
     * s must be non-null; with a limit of 100, a 120-character string is reported and cut to its
     * first 100 characters.
     */
    public String truncate(String s) {
        if (s.length() > maxLength) {
            report(new IllegalArgumentException(String.format("String is too long, truncating to %d characters", maxLength)));
            return s.substring(0, maxLength);
        }
        return s;
    }

    /**
     * Returns true when value is null, meaning the caller should stop.
     */
    public boolean checkNotNull(Object value, String name) {
        if (value == null) {
            RuntimeException e = new NullPointerException(name + " must not be null");
            report(e);

            return true;
        }

        return false;
    }

    private void report(RuntimeException e) {
        if (throwOnError) {
            throw e;
        } else {
            Logger.printError(e);
        }
    }
}
