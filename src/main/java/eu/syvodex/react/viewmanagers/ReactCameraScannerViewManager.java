/*
 * Registers a React Native view manager that backs each mounted component with a new plain Android
 * TextView.
 */
package eu.syvodex.react.viewmanagers;

import android.widget.TextView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class ReactCameraScannerViewManager extends SimpleViewManager<TextView> {

    private static final String TAG = "ReactCameraScannerView";

    @Override
    public String getName() {
        // React Native looks up the manager by this returned string, so JavaScript must use the
        // same name.
        return TAG;
    }

    @Override
    protected TextView createViewInstance(ThemedReactContext reactContext) {
        return new TextView(reactContext);
    }
}
