// Stand-in for React Native's Android bridge, which is not served in a form that runs here:
// a view manager for a view without children.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
