// Stand-in for React Native's Android bridge, which is not served in a form that runs here:
// the instance that holds every native module.
package com.facebook.react.bridge;

import java.util.Collection;

public interface CatalystInstance {

    Collection<NativeModule> getNativeModules();
}
