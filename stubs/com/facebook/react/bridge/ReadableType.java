// Stand-in for React Native's Android bridge, which is not served in a form that runs here:
// the JavaScript type of a value.
package com.facebook.react.bridge;

public enum ReadableType {
    Null, Boolean, Number, String, Map, Array;

    static ReadableType of(Object value) {
        if (value == null) {
            return Null;
        } else if (value instanceof java.lang.Boolean) {
            return Boolean;
        } else if (value instanceof java.lang.Number) {
            return Number;
        } else if (value instanceof java.lang.String) {
            return String;
        }
        return value instanceof ReadableMap ? Map : Array;
    }

    /**
     * JavaScript numbers are doubles: an int is read by dropping the fraction.
     */
    static int toInt(Object value) {
        return ((java.lang.Number) value).intValue();
    }
}
