// Stand-in for React Native's Android bridge, which is not served in a form that runs here:
// the application context with the host's current activity and module instance.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    private CatalystInstance catalystInstance;
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /**
     * Host side: the instance that holds the modules.
     */
    public void initializeWithInstance(CatalystInstance instance) {
        catalystInstance = instance;
    }

    /**
     * Host side: the activity now in front.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public CatalystInstance getCatalystInstance() {
        return catalystInstance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
