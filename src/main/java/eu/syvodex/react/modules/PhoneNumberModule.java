/*
 * Lets JavaScript read the ISO country code of the mobile network the device is on, reported
 * through a callback in (error, result) form.
 */
package eu.syvodex.react.modules;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PhoneNumberModule extends ReactContextBaseJavaModule {

    private static final String TAG = "PhoneNumberModule";

    private Context context;

    public PhoneNumberModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext.getApplicationContext();
    }

    @ReactMethod
    public void getDeviceISO(Callback callback) {
        // Reads the network's country, not the SIM's, from TelephonyManager.
        String countryCode = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();

        try {
            // The first argument is the error slot; if invoke itself throws, the callback is
            // called a second time with the exception text and no result.
            callback.invoke(null, countryCode);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    @Override
    public String getName() {
        return "PhoneNumberModule";
    }

}
