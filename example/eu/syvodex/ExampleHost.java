// The example host that does React Native's part and the app's wiring for MCashReactPackage, under Robolectric.
package eu.syvodex;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import eu.syvodex.api.network.RsaAuthenticationInterceptor;
import eu.syvodex.api.session.UserSessionManager;
import eu.syvodex.react.MCashReactPackage;
import eu.syvodex.react.modules.utils.JsonConvert;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Runs the calls in the file named by -Dcalls, one a line ("Module.method [json arguments]" or
// "view ManagerName"), and prints each line with its outcome as soon as it is known.
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Keyed by each module's getName(); call() finds a module by the part of the target before the
     * dot, and tests read it directly to reach module fields. A later module with the same name
     * would replace an earlier one.
     */
    final Map<String, NativeModule> modules = new HashMap<>();
    /**
     * Keyed by getName() and used only by "view Name" lines.
     */
    private final Map<String, ViewManager> viewManagers = new HashMap<>();
    /**
     * Set by load(); call() builds the ThemedReactContext for views on it, and tests inspect its
     * shadow after exitApp.
     */
    Activity activity;
    /**
     * The same instance is handed to the signing interceptor and the package, so tests can read
     * the state the modules leave in it.
     */
    UserSessionManager sessionManager;

    @Test
    public void run() throws Exception {
        // load() must run before any call(). This plain builder carries no interceptors of its
        // own; JobsTest passes a builder with a recording network interceptor instead.
        load(new OkHttpClient.Builder());

        // Line by line as lines arrive: the file may be a named pipe.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(System.getProperty("calls")), StandardCharsets.UTF_8))) {
            String line;
            // readLine blocks until the next line arrives or the writer closes the stream, which
            // ends the loop.
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped after trimming.
                if (!line.isEmpty() && !line.startsWith("#")) {
                    // call() catches its own exceptions and turns them into "reject -1 ..." text,
                    // so one failing line does not stop the loop.
                    System.out.println(line + " -> " + call(line));
                    // Flushed on each line so a reader on the other end sees each outcome at once,
                    // not when the buffer fills.
                    System.out.flush();
                }
            }
        }
    }

    /**
     * Loads the package on a builder that may already carry the caller's own interceptors.
     */
    void load(OkHttpClient.Builder builder) {
        // The Robolectric application backs both the session storage and the React context.
        Application context = RuntimeEnvironment.getApplication();

        // The app's wiring: a session manager and a client builder that signs requests.
        sessionManager = new UserSessionManager(context);
        // Added to the caller's builder before the package gets it, so every client the package
        // builds from this builder signs; JobsTest checks it is the first application interceptor.
        builder.addInterceptor(new RsaAuthenticationInterceptor(sessionManager, context));
        MCashReactPackage reactPackage = new MCashReactPackage(sessionManager, builder);

        // React Native's part: context, activity in front, the instance of all modules, initialize().
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        // Gives the context a current activity, so modules that ask the context for it get this
        // one.
        reactContext.onHostResume(activity);
        // Copied into an ArrayList so adding NetworkingModule does not depend on whether the
        // package's list can grow.
        List<NativeModule> all = new ArrayList<>(reactPackage.createNativeModules(reactContext));
        // React Native's own Networking module is included; JobsTest shows it ends up holding the
        // package's shared client.
        all.add(new NetworkingModule(reactContext));
        // The instance is in place before any module's initialize() runs.
        reactContext.initializeWithInstance(() -> all);
        all.forEach(module -> modules.put(module.getName(), module));
        // initialize() runs only after every module is registered, in list order.
        all.forEach(NativeModule::initialize);
        reactPackage.createViewManagers(reactContext).forEach(manager -> viewManagers.put(manager.getName(), manager));
    }

    /**
     * Runs one line and gives its outcome, such as "resolve {...}" or "reject 400 message".
     */
    String call(String line) {
        // The first space splits target from arguments: "ExitModule.exitApp []" gives target
        // "ExitModule.exitApp" and rest "[]".
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        // With no space, rest is empty and the call gets an empty argument array.
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        // A fresh Outcome per call, so the first-outcome rule applies to this call alone.
        Outcome outcome = new Outcome();
        try {
            // View lines return the created view's class name, e.g. "view ReactCameraScannerView"
            // gives "android.widget.TextView" in JobsTest.
            if (target.equals("view")) {
                ViewManager manager = viewManagers.get(rest);
                if (manager == null) {
                    // Caught below, so the line reads "reject -1
                    // java.lang.IllegalArgumentException: no view manager ...".
                    throw new IllegalArgumentException("no view manager " + rest);
                }
                return manager.createView(new ThemedReactContext(activity)).getClass().getName();
            }
            int dot = target.indexOf('.');
            // With no dot, dot is -1 and Math.max turns the name into "", so the method lookup
            // below is skipped and the line is rejected.
            NativeModule module = modules.get(target.substring(0, Math.max(dot, 0)));
            // Takes the first public @ReactMethod with that name; with overloads, which one is
            // found follows getMethods() order.
            Method method = module == null ? null : Arrays.stream(module.getClass().getMethods())
                    .filter(m -> m.getName().equals(target.substring(dot + 1)) && m.isAnnotationPresent(ReactMethod.class))
                    .findFirst().orElse(null);
            if (method == null) {
                throw new IllegalArgumentException("no @ReactMethod " + target);
            }

            // Arguments in order; the trailing Promise or Callback is the host's own.
            JSONArray json = rest.isEmpty() ? new JSONArray() : new JSONArray(rest);
            Class<?>[] types = method.getParameterTypes();
            int last = types.length - 1;
            // Only an exact Promise or Callback last parameter counts: for verifyMSISDN(String,
            // Promise) count is 1 and the Promise slot is filled with outcome.
            boolean settles = last >= 0 && (types[last] == Promise.class || types[last] == Callback.class);
            int count = settles ? last : types.length;
            // The JSON array must hold exactly count values; extra or missing ones are rejected
            // before the module runs.
            if (json.length() != count) {
                throw new IllegalArgumentException(target + " takes " + count + " arguments");
            }
            // Sized to every parameter so the last slot is free for the Promise or Callback.
            Object[] args = new Object[types.length];
            for (int i = 0; i < count; i++) {
                args[i] = argument(types[i], json.get(i));
            }
            if (!settles) {
                method.invoke(module, args);
                // Without a Promise or Callback, "done" only means invoke returned; work the
                // method starts afterwards is not awaited.
                return "done";
            }
            // Outcome implements both interfaces, so the one object fits either kind of last
            // parameter.
            args[last] = outcome;
            method.invoke(module, args);
            // The modules settle from OkHttp's threads.
            if (!outcome.settled.await(30, TimeUnit.SECONDS)) {
                return "reject -1 not settled within 30 s";
            }
            // settle() sets text before countDown(), and a passed await() sees that write.
            return outcome.text;
        } catch (Exception e) {
            // Reflection wraps an exception thrown inside the module in InvocationTargetException;
            // unwrapping shows the module's own exception in the outcome.
            return "reject -1 " + (e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }

    private static Object argument(Class<?> type, Object value) throws JSONException {
        // JSON null becomes Java null for every type; for an int or double parameter invoke then
        // throws IllegalArgumentException, giving "reject -1".
        if (value == JSONObject.NULL) {
            return null;
        } else if (type == int.class) {
            // intValue() truncates, so 2.9 becomes 2.
            return ((Number) value).intValue();
        } else if (type == double.class) {
            return ((Number) value).doubleValue();
        } else if (type == ReadableMap.class) {
            // A JSON value of the wrong kind fails the cast with ClassCastException, which becomes
            // "reject -1".
            return JsonConvert.jsonToReact((JSONObject) value);
        } else if (type == ReadableArray.class) {
            return JsonConvert.jsonToReact((JSONArray) value);
        }
        // Strings and booleans pass through as org.json gives them; any other mismatch fails
        // inside invoke.
        return value; // String, boolean
    }

    // A value handed to JavaScript, as JSON text.
    private static String json(Object value) {
        // Used for resolve values and callback arguments; JobsTest's resolved() wraps this text in
        // brackets to parse it.
        try {
            if (value instanceof ReadableMap) {
                return JsonConvert.reactToJSON((ReadableMap) value).toString();
            } else if (value instanceof ReadableArray) {
                return JsonConvert.reactToJSON((ReadableArray) value).toString();
            }
            // Strings are quoted so the result stays valid JSON: "abc" gives "\"abc\"", null gives
            // "null", true gives "true".
            return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
        } catch (JSONException e) {
            // Wrapped unchecked because the callers, a stream lambda and the Promise methods,
            // declare no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    // The Promise or Callback of one call; the first outcome counts.
    private static class Outcome implements Promise, Callback {
        final CountDownLatch settled = new CountDownLatch(1);
        /**
         * Null until the first outcome; later outcomes are dropped.
         */
        String text;

        /**
         * Synchronized because modules may settle from OkHttp threads, and more than once; the
         * first call wins and counts the latch down.
         */
        private synchronized void settle(String outcome) {
            if (text == null) {
                text = outcome;
                settled.countDown();
            }
        }

        @Override
        public void resolve(Object value) {
            settle("resolve " + json(value));
        }

        @Override
        public void reject(String code, String message) {
            settle("reject " + code + " " + message);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            // The throwable is dropped; only code and message appear in the outcome.
            reject(code, message);
        }

        @Override
        public void reject(String code, String message, WritableMap userInfo) {
            // userInfo is dropped as well.
            reject(code, message);
        }

        @Override
        public void reject(Throwable throwable) {
            // Uses code -1, the same code the host gives its own failures.
            reject("-1", String.valueOf(throwable));
        }

        @Override
        public void invoke(Object... args) {
            // Each argument goes through json() and they are joined with commas, e.g. getDeviceISO
            // gives "callback [null,\"no\"]".
            settle("callback [" + Arrays.stream(args).map(ExampleHost::json).collect(Collectors.joining(",")) + "]");
        }
    }
}
