/*
 * Gives JavaScript an exitApp call that sends the current activity's task to the background with
 * moveTaskToBack instead of finishing it, so the process and its state stay alive.
 */
package eu.syvodex.react.modules;

import android.app.AlarmManager;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ExitModule extends ReactContextBaseJavaModule {

    private static final String TAG = "ExitModule";
    ReactApplicationContext reactContext;
    AlarmManager alarmManager;

    public ExitModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        alarmManager = (AlarmManager) reactContext.getSystemService(Context.ALARM_SERVICE);
    }

    @ReactMethod
    public void exitApp() {
        // Depends on an activity being in the foreground when called.
        reactContext.getCurrentActivity().moveTaskToBack(true);
    }

    @Override
    public String getName() {
        return "ExitModule";
    }

}
