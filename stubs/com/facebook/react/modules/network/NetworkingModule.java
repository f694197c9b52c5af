// Stand-in for React Native's Android bridge, which is not served in a form that runs here:
// the host's own "Networking" module, which sends JavaScript's requests through its client mClient.
package com.facebook.react.modules.network;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import okhttp3.OkHttpClient;

public class NetworkingModule extends ReactContextBaseJavaModule {
    private OkHttpClient mClient = new OkHttpClient();

    public NetworkingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Networking";
    }
}
