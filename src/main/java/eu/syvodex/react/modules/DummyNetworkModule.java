/*
 * Swaps the OkHttpClient used by React Native's module named "Networking" for the one given to
 * this module. On initialize it scans the catalyst instance's native modules for that name and
 * writes the client into the module's private "mClient" field by reflection. Any failure,
 * including the field being absent, is only logged, and the Networking module keeps its own
 * client.
 */
package eu.syvodex.react.modules;

import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.lang.reflect.Field;
import java.util.Collection;

import okhttp3.OkHttpClient;

public class DummyNetworkModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;
    private OkHttpClient client;

    public DummyNetworkModule(final ReactApplicationContext reactContext, final OkHttpClient client) {
        super(reactContext);
        this.reactContext = reactContext;
        this.client = client;
    }

    @Override
    public String getName() {
        return "DummyNetworkModule";
    }

    /**
     * Reads the same private field that setClientForModule writes.
     */
    private OkHttpClient getClientForModule(NativeModule module) throws Exception {
        Class<?> nmClass  = module.getClass();
        // getDeclaredField looks only at the module's own class, not its superclasses, and throws
        // NoSuchFieldException if "mClient" is not declared there.
        Field   f       = nmClass.getDeclaredField("mClient");
        f.setAccessible(true);
        return (OkHttpClient)f.get(module);
    }

    private void setClientForModule(NativeModule module, OkHttpClient client) throws Exception {
        Class<?> nmClass  = module.getClass();
        Field   f       = nmClass.getDeclaredField("mClient");
        f.setAccessible(true);
        f.set(module,client);
    }

    /**
     * Returns null when no module is named "Networking"; setClientForModule then throws on the
     * null, and initialize catches that.
     */
    private NativeModule getNetworkingModule() {

        Collection<NativeModule> modules = reactContext.getCatalystInstance().getNativeModules();
        NativeModule nativeModule = null;
        for (NativeModule module : modules) {
            if ("Networking".equals(module.getName())) {
                nativeModule = module;
                break;
            }
        }
        return nativeModule;
    }

    @Override
    public void initialize() {
        try {
            final NativeModule networkingModule = getNetworkingModule();

            setClientForModule(networkingModule, client);

        } catch(Exception e) {
            Log.e("RG", "Error while patching networking module.", e);
        }
    }
}
