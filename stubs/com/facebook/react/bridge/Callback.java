// Stand-in for React Native's Android bridge, which is not served in a form that runs here:
// a JavaScript function called back once.
package com.facebook.react.bridge;

public interface Callback {

    void invoke(Object... args);
}
