// Stand-in for React Native's Android bridge, which is not served in a form that runs here:
// the result of an asynchronous call, settled once.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);

    void reject(String code, String message, WritableMap userInfo);

    void reject(Throwable throwable);
}
