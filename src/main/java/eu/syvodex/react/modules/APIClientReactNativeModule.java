/*
 * Exposes the API client to JavaScript as the native module "ApiClient", and each @ReactMethod
 * settles a Promise. The methods report session info, run rollcall to obtain the session URL, and
 * run a two-round SRP-6 login (challenge, then verify) that stores the session key, cookie and
 * state. They also change the passphrase by uploading a new salt and verifier, and send generic
 * requests described by a JS map. State passes through UserSessionManager: rollcall must store the
 * session URL before any "{sessionUri}" call resolves, and login swaps the session id for
 * next_session. Enqueued calls settle promises on OkHttp's callback threads, while execute and
 * getImageFromUrl block the calling thread.
 */
package eu.syvodex.react.modules;

import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;
import com.nimbusds.srp6.SRP6FlowSession;
import com.nimbusds.srp6.SRP6IdentificationClientSession;
import com.nimbusds.srp6.SRP6VerifierGenerator;
import com.nimbusds.srp6.Srp6ClientSessionGenerator;
import com.nimbusds.srp6.XRoutineWithUserIdentity;

import eu.syvodex.api.crypto.McashClientEvidenceRoutine;
import eu.syvodex.api.crypto.McashHashRoutine;
import eu.syvodex.api.crypto.McashServerEvidenceRoutine;
import eu.syvodex.api.crypto.McashSessionMultiplierRoutine;
import eu.syvodex.api.session.SessionState;
import eu.syvodex.api.session.UserSessionManager;
import eu.syvodex.api.utils.OkUtils;
import eu.syvodex.api.utils.WebUtils;
import eu.syvodex.react.modules.utils.BridgeUtils;
import eu.syvodex.react.modules.utils.JsonConvert;

import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class APIClientReactNativeModule extends ReactContextBaseJavaModule {
    private static final String TAG = "ApiClient";
    private static final Logger log = Logger.getLogger(TAG);
    private final UserSessionManager userSessionManager;
    private final SRP6VerifierGenerator srp6VerifierGenerator;
    private final OkUtils okUtils;
    /**
     * This is the base client, and executeRequest derives a per-call copy from it when a timeout
     * is given.
     */
    private OkHttpClient apiClient;
    private SRP6CryptoParams srp6CryptoParams;

    /**
     * Rejects with the HTTP status as the code and error_description as the message. If the key is
     * missing or conversion fails, it falls back to the exception's message under the same status.
     */
    static void rejectWithErrorResponse(Promise promise, Response response, JSONObject data) {
        try {
            WritableMap errorData = JsonConvert.jsonToReact(data);
            promise.reject(String.valueOf(response.code()), data.getString("error_description"), errorData);
        } catch (Exception exception) {
            rejectWithException(promise, response, exception);
        }
    }

    /**
     * The response must be non-null, because its status code becomes the rejection code.
     */
    static void rejectWithException(Promise promise, Response response, Exception exception) {
        promise.reject(String.valueOf(response.code()), exception.getMessage());
    }

    public APIClientReactNativeModule(ReactApplicationContext reactContext, OkHttpClient apiClient, UserSessionManager userSessionManager, SRP6CryptoParams srp6CryptoParams, SRP6VerifierGenerator srp6VerifierGenerator) {
        super(reactContext);
        this.apiClient = apiClient;
        this.userSessionManager = userSessionManager;
        this.srp6CryptoParams = srp6CryptoParams;
        this.srp6VerifierGenerator = srp6VerifierGenerator;
        // OkUtils shares this session manager, so URL placeholders pick up the values this module
        // writes.
        okUtils = new OkUtils(userSessionManager);
    }

    /**
     * Resolves a snapshot of the session. The state is sent as its integer value, lang is fixed to
     * "en" and testBuild to false.
     */
    @ReactMethod
    public void getSession(final Promise promise) {
        WritableMap map = new WritableNativeMap();
        map.putString("msisdn", userSessionManager.getUserMsisdn());
        map.putInt("state", userSessionManager.getUserSessionState().getValue());
        map.putString("lang", "en");
        map.putString("deviceId", userSessionManager.getDeviceId());
        map.putString("userId", userSessionManager.getUserSrpUsername());
        map.putBoolean("testBuild", false);
        map.putString("baseUrl", userSessionManager.getBaseURL());
        promise.resolve(map);
    }

    @ReactMethod
    public void setBaseUrl(final String baseURL, final Promise promise) {
        userSessionManager.setBaseURL(baseURL);
        // The reply reflects the new base, which every later URL resolution also uses.
        getSession(promise);
    }

    @ReactMethod
    public void rollcall(final String locale, final Promise promise) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("platform", "android");
        postData.put("platform_version", Build.VERSION.RELEASE);
        postData.put("language", locale);

        // "rollcall/" has no leading slash or placeholder, so it resolves to base +
        // "/appapi/v1/rollcall/".
        apiClient.newCall(okUtils.post("rollcall/", postData).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callFailureRejection(promise);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed before checking the status, since both branches need it.
                    // A non-JSON error body throws, and the catch then rejects with the status
                    // code.
                    JSONObject jsonObject = okUtils.jsonResponse(response);
                    if (response.isSuccessful()) {
                        String sessionUri = jsonObject.getString("session_uri");
                        // Storing session_uri here is what lets the later "{sessionUri}" paths
                        // resolve.
                        userSessionManager.setUserSessionURL(sessionUri);
                        promise.resolve(BridgeUtils.toNative(jsonObject));
                    } else {
                        rejectWithErrorResponse(promise, response, jsonObject);
                    }
                } catch (Exception exception) {
                    Timber.e(exception, "Failed to parse rollcall response");
                    rejectWithException(promise, response, exception);
                }
            }
        });
    }

    @ReactMethod
    public void loginWithPassphrase(final String password, final String type, final Promise promise) throws SRP6Exception, JSONException {
        String username = userSessionManager.getUserSrpUsername();
        String postUrl = "{sessionUri}login/challenge/";
        // This id is captured before the request. It is later sent to verify as the current
        // session and used for the cookie, even after the manager holds next_session.
        String userSessionId = userSessionManager.getUserSessionId();

        final SRP6IdentificationClientSession srpClient = Srp6ClientSessionGenerator.getSrp6ClientSession(
                SRP6FlowSession.Flow.IDENTIFICATION,
                SRP6IdentificationClientSession.class);

        // All routines are set before step1 so every SRP step uses the same custom evidence,
        // multiplier and hash rules.
        srpClient.setXRoutine(new XRoutineWithUserIdentity());
        srpClient.setClientEvidenceRoutine(new McashClientEvidenceRoutine());
        srpClient.setServerEvidenceRoutine(new McashServerEvidenceRoutine());
        srpClient.setSessionMultiplierRoutine(new McashSessionMultiplierRoutine());
        srpClient.setHashedKeysRoutine(new McashHashRoutine());

        // step1 returns the client public value A, which is sent as unwrapped base64 of its bytes.
        // The password itself never leaves this call.
        String A = Base64.encodeToString(BigIntegerUtils.bigIntegerToBytes(srpClient.step1(srp6CryptoParams, username, password)), Base64.NO_WRAP);
        Timber.d("client A: %s", A);

        JSONObject requestData = new JSONObject();
        requestData.put("A", A);
        requestData.put("session", userSessionId);
        requestData.put("passphrase_type", type);

        apiClient.newCall(okUtils.post(postUrl, requestData).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callFailureRejection(promise);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = okUtils.jsonResponse(response);
                    if (response.isSuccessful()) {
                        String s = jsonObject.getString("s");
                        String B = jsonObject.getString("B");
                        String nextSession = jsonObject.getString("next_session");

                        // The manager switches to next_session before verify is sent, so a failed
                        // verify still leaves the new id stored.
                        userSessionManager.setUserSessionId(nextSession);
                        // Exceptions thrown while building the verify request, including
                        // SRP6Exception from step2, land in the catch below and reject the
                        // promise.
                        verifyLoginChallenge(srpClient, s, B, userSessionId, nextSession, promise);
                    } else {
                        rejectWithErrorResponse(promise, response, jsonObject);
                    }

                } catch (Exception exception) {
                    Timber.e(exception, "Failed to parse response body");
                    rejectWithException(promise, response, exception);
                }
            }
        });
    }

    private void verifyLoginChallenge(final SRP6IdentificationClientSession srpClient, String s, String B, final String currentSession, String nextSession, final Promise promise) throws SRP6Exception, JSONException {
        final BigInteger Bi = BigIntegerUtils.bigIntegerFromBytes(Base64.decode(B, Base64.NO_WRAP));
        final BigInteger si = BigIntegerUtils.bigIntegerFromBytes(Base64.decode(s, Base64.NO_WRAP));

        // step2 combines salt s and server value B into the client proof M1. It throws
        // SRP6Exception when B is unusable.
        final String M1 = Base64.encodeToString(BigIntegerUtils.bigIntegerToBytes(srpClient.step2(si, Bi).M1), Base64.NO_WRAP);

        Timber.d("Client proof M1 computed");

        JSONObject postData = new JSONObject();
        postData.put("session", currentSession);
        postData.put("next_session", nextSession);
        postData.put("M", M1);

        apiClient.newCall(okUtils.post("{sessionUri}login/verify/", postData).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callFailureRejection(promise);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = okUtils.jsonResponse(response);
                    if (response.isSuccessful()) {
                        BigInteger HAMK = BigIntegerUtils.bigIntegerFromBytes(Base64.decode(jsonObject.getString("HAMK"), Base64.NO_WRAP));
                        // step3 checks the server proof HAMK and throws on mismatch. In that case
                        // none of the state, URL, key or cookie updates below run.
                        srpClient.step3(HAMK);
                        userSessionManager.setUserSessionState(SessionState.LOGIN_SUCCESSFUL);
                        userSessionManager.setUserSessionURL(jsonObject.getString("session_uri"));
                        userSessionManager.setSessionKey(srpClient.getSessionKeyHash());
                        // The cookie is built from the session id sent with the challenge, not
                        // next_session, and is bound to the base URL.
                        CookieManager.getInstance().setCookie(userSessionManager.getBaseURL(), WebUtils.generateAuthCookie(currentSession, srpClient.getSessionKeyHash()));
                        promise.resolve(BridgeUtils.toNative(jsonObject));
                    } else {
                        rejectWithErrorResponse(promise, response, jsonObject);
                    }
                } catch (Exception exception) {
                    Timber.e(exception, "Failed to parse response body");
                    rejectWithException(promise, response, exception);
                }
            }
        });
    }

    @ReactMethod
    public void changePassphrase(final String newPassword, final String type, final Promise promise) throws JSONException {
        String username = userSessionManager.getUserSrpUsername();
        String postUrl = "{sessionUri}change_passphrase/";

        // A fresh random salt goes into the verifier. The verifier uses the generator's identity X
        // routine, so it pairs with the login flow above.
        byte[] salt = srp6VerifierGenerator.generateRandomSalt();
        BigInteger si = BigIntegerUtils.bigIntegerFromBytes(salt);
        BigInteger vi = srp6VerifierGenerator.generateVerifier(si, username, newPassword);

        JSONObject requestData = new JSONObject();
        requestData.put("s", Base64.encodeToString(salt, Base64.NO_WRAP));
        requestData.put("v", Base64.encodeToString(BigIntegerUtils.bigIntegerToBytes(vi), Base64.NO_WRAP));

        // passphrase_type is sent only when JS supplies one.
        if (type != null) {
            requestData.put("passphrase_type", type);
        }

        apiClient.newCall(okUtils.post(postUrl, requestData).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callFailureRejection(promise);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = okUtils.jsonResponse(response);
                    if (response.isSuccessful()) {
                        promise.resolve(BridgeUtils.toNative(jsonObject));
                    } else {
                        rejectWithErrorResponse(promise, response, jsonObject);
                    }

                } catch (Exception exception) {
                    Timber.e(exception, "Failed to parse response body");
                    rejectWithException(promise, response, exception);
                }
            }
        });
    }

    @ReactMethod
    public void execute(final ReadableMap request, final Promise promise) {
        try {
            Response response = executeRequest(request);
            final String responseString = response.body().string();
            if (!response.isSuccessful()) {
                promise.reject(Integer.toString(response.code()), responseString, new Exception(responseString));
            } else {
                WritableMap resultMap = new WritableNativeMap();
                resultMap.putString("data", responseString);
                resultMap.putInt("responseCode", response.code());
                WritableMap headersMap = new WritableNativeMap();
                Headers headers = response.headers();
                // Only the first value of each header name is kept, so two Set-Cookie headers
                // yield just the first.
                for (String key : headers.names()) {
                    headersMap.putString(key, String.valueOf(headers.values(key).get(0)));
                }
                resultMap.putMap("headers", headersMap);
                promise.resolve(resultMap);
            }
        } catch (Exception exception) {
            // Any failure, including a network error or a bad request map, rejects with code "-1".
            promise.reject("-1", exception.getMessage(), exception);
        }
    }

    @ReactMethod
    public void getImageFromUrl(ReadableMap request, Promise promise) {
        try {
            Response response = executeRequest(request);
            if (!response.isSuccessful()) {
                String responseString = response.body().string();
                promise.reject(Integer.toString(response.code()), responseString, new Exception(responseString));
                return;
            }

            promise.resolve(Base64.encodeToString(response.body().bytes(), Base64.DEFAULT));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * A positive timeout, in seconds, sets only the read timeout on a client derived from
     * apiClient. Zero or less keeps the base client unchanged.
     */
    private Response executeRequest(final ReadableMap requestMap) throws Exception {
        if (requestMap == null) {
            throw new Exception("Request can't be null");
        }
        OkHttpClient client = apiClient;
        final int timeout = requestMap.getInt("timeout");
        if (timeout > 0) {
            client = apiClient.newBuilder()
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .build();
        }

        final Request.Builder builder = this.requestBuilderFromReadableMap(requestMap);
        final Request request = builder.build();
        final Call call = client.newCall(request);
        final Response response = call.execute();

        // Logs method, status and final URL for every completed call, whatever the status.
        log.info(request.method() + " " + response.code() + " - " + request.url());

        return response;
    }

    /**
     * The URL goes through replaceUrlParams, so JS may pass relative paths or "{sessionUri}",
     * "{sessionId}" and "{userId}" placeholders.
     */
    private Request.Builder requestBuilderFromReadableMap(final ReadableMap req) {
        String data = req.getString("data");
        ReadableMap headers = req.getMap("headers");

        final Request.Builder builder = new Request.Builder().
                url(okUtils.replaceUrlParams(req.getString("url")));
        ReadableMapKeySetIterator iterator = headers.keySetIterator();
        String contentType = null, key, value;
        while (iterator.hasNextKey()) {
            key = iterator.nextKey();
            value = headers.getString(key);
            // The content type is matched case-insensitively and remembered for the body, and it
            // is still added as a header below.
            if (key.toLowerCase().equals("content-type")) {
                contentType = value;
            }

            builder.addHeader(key, value);
        }

        RequestBody body = null;
        // A body is built only when both a content type and data are present. Otherwise it stays
        // null.
        if (contentType != null && data != null) {
            body = RequestBody.create(MediaType.parse(contentType),
                    data);
        }

        String requestMethod = req.getString("method");
        // Method names match case-sensitively, and anything unrecognised becomes GET. OkHttp
        // throws for POST, PUT or PATCH with a null body, and the callers' catch turns that into a
        // rejection.
        switch (requestMethod) {
            case "POST":
                builder.post(body);
                break;
            case "PUT":
                builder.put(body);
                break;
            case "DELETE":
                if (body != null) {
                    builder.delete(body);
                } else {
                    builder.delete();
                }
                break;
            case "PATCH":
                builder.patch(body);
                break;
            default:
                builder.get();
        }

        return builder;
    }

    /**
     * Every enqueued call's transport failure rejects with the fixed code HTTP_FAILED; the
     * IOException is not passed on.
     */
    private void callFailureRejection(Promise promise) {
        Timber.e("Call Failed");
        promise.reject("HTTP_FAILED", "Couldn't connect to server");

    }

    @Override
    public String getName() {
        // This is the name JavaScript uses to reach the module.
        return TAG;
    }

    private class ApiResponse {
        public int Code;
        public Object Data;
    }

    private enum ApiRequestMethod {
        POST, GET, PUT, PATCH, DELETE;
    }
}
