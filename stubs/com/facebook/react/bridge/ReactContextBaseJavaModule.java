// Stand-in for React Native's Android bridge, which is not served in a form that runs here:
// the base class of modules made on the application context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    @Override
    public void initialize() {
    }
}
