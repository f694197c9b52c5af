// Stand-in for React Native's Android bridge, which is not served in a form that runs here:
// a JavaScript array as Java sees it.
package com.facebook.react.bridge;

public interface ReadableArray {

    int size();

    ReadableType getType(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    int getInt(int index);

    String getString(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);
}
