// Stand-in for the Adobe AIR runtime's ActionScript value wrapper; on a device the runtime provides it.
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    /** The host's read of a wrapped boolean. */
    public boolean getAsBool() {
        return (Boolean) value;
    }

    /** The host's read of a wrapped string. */
    public String getAsString() {
        return (String) value;
    }
}
