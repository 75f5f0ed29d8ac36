/*
 * Stand-in for the AIR runtime's FREObject (the AIR runtime can't run here): one ActionScript value
 * handed to native code. A value of the wrong type throws, as the runtime's type check does.
 */
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public int getAsInt() {
        return (Integer) value;
    }

    public String getAsString() {
        return (String) value;
    }
}
