package com.mm.rifle;

/**
 * The kind of crash a record holds. The value is what the server receives as "crashType".
 */
public enum CrashType {
    JAVA(1),
    NATIVE(2),
    UNKNOWN(0);

    private final int value;

    CrashType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Reads a name written by toString, as in basic.json or a zip name. Null or any other text is
     * UNKNOWN.
     */
    public static CrashType parse(String name) {
        for (CrashType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
