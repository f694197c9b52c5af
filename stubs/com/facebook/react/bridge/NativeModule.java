// Stand-in for React Native's Android bridge, which is not served in a form that runs here:
// a module that JavaScript finds by name.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();

    /**
     * Called by the host once every module of the instance exists.
     */
    void initialize();
}
