/*
 * Runs a device activation flow for the JavaScript side, with each step sending one request
 * through OkHttp and settling the caller's promise from the async callback. createSession does a
 * Diffie-Hellman exchange, checks the server's signature and creates a client RSA key pair.
 * registerMSISDN sends the phone number with that key's public half, and verifyMSISDN sends the
 * SMS code and records the SRP username and the next state. Then setPassphrase registers a new SRP
 * verifier, or verifyPassphrase proves an existing PIN over two SRP round trips. All steps share
 * state through UserSessionManager, so they must run in that order.
 */
package eu.syvodex.react.modules;

import android.os.Build;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;
import com.nimbusds.srp6.SRP6FlowSession;
import com.nimbusds.srp6.SRP6IdentificationClientSession;
import com.nimbusds.srp6.SRP6VerifierGenerator;
import com.nimbusds.srp6.Srp6ClientSessionGenerator;
import com.nimbusds.srp6.XRoutineWithUserIdentity;

import eu.syvodex.api.crypto.CommonCryptoUtils;
import eu.syvodex.api.crypto.DiffieHellmanUtility;
import eu.syvodex.api.crypto.McashClientEvidenceRoutine;
import eu.syvodex.api.crypto.McashHashRoutine;
import eu.syvodex.api.crypto.McashServerEvidenceRoutine;
import eu.syvodex.api.crypto.McashSessionMultiplierRoutine;
import eu.syvodex.api.crypto.RSAUtility;
import eu.syvodex.api.session.SessionState;
import eu.syvodex.api.session.UserSessionManager;
import eu.syvodex.api.utils.OkUtils;
import eu.syvodex.react.modules.utils.BridgeUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.logging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DeviceRegistration extends ReactContextBaseJavaModule {

    private static final String TAG = "DeviceRegistration";
    private static final Logger log = Logger.getLogger(TAG);

    /**
     * Sends every request of the flow; the requests themselves are built by okUtils.
     */
    private final OkHttpClient apiClient;

    /**
     * Carries session id, RSA keys, msisdn, SRP username, device id and session state from one
     * step to the next.
     */
    private final UserSessionManager userSessionManager;

    /**
     * Used only to draw the Diffie-Hellman private key in createSession.
     */
    private final SecureRandom secureRandom;
    /**
     * Used by setPassphrase to make the random salt and the SRP verifier.
     */
    private final SRP6VerifierGenerator srp6VerifierGenerator;
    /**
     * SRP group parameters passed to step1 in verifyPassphrase.
     */
    private final SRP6CryptoParams srp6CryptoParams;
    private final OkUtils okUtils;

    public DeviceRegistration(final ReactApplicationContext reactContext,
                              final OkHttpClient apiClient,
                              final UserSessionManager userSessionManager,
                              final SecureRandom secureRandom,
                              final SRP6CryptoParams srp6CryptoParams,
                              final SRP6VerifierGenerator srp6VerifierGenerator) {
        super(reactContext);

        this.apiClient = apiClient;
        this.userSessionManager = userSessionManager;
        this.secureRandom = secureRandom;
        this.srp6VerifierGenerator = srp6VerifierGenerator;
        this.srp6CryptoParams = srp6CryptoParams;

        // Built on the same session manager, so the requests it builds and the responses it parses
        // see the state this module writes.
        this.okUtils = new OkUtils(userSessionManager);
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module through NativeModules.
        return "DeviceRegistration";
    }

    /**
     * First step of activation: discards any earlier session and starts a new one, resolving with
     * the server response plus a client_signature field.
     */
    @ReactMethod
    public void createSession(final Promise promise) throws JSONException {

        // Clears the previous session id and keys before anything is sent, so no later step can
        // mix old and new session data.
        userSessionManager.resetUserSession();

        // The private key never leaves this method; the callback closure keeps it to verify the
        // server signature and to compute the client signature.
        final BigInteger localDHPrivateKey = DiffieHellmanUtility.generateDhPrivateKey(this.secureRandom);
        final BigInteger localDHPublicKey = DiffieHellmanUtility.generateDhPublicKey(localDHPrivateKey);
        // The nonce goes into the URL path, not the JSON body.
        final String nonce = CommonCryptoUtils.generateNonce();

        JSONObject data = new JSONObject();

        data.put("public_key", CommonCryptoUtils.int2Base64(localDHPublicKey));
        data.put("platform", "android");
        data.put("platform_version", Build.VERSION.RELEASE);
        data.put("version", "4.10990.8806");

        final String path = "activation/request/" + nonce + "/";
        Call call = apiClient.newCall(okUtils.post(path, data).build());

        // Runs off the calling thread; onFailure covers connection errors only, while HTTP error
        // codes arrive in onResponse.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                callFailureRejection(promise);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {
                    // The body is parsed before the status check so error responses can also be
                    // passed to rejectWithErrorResponse.
                    JSONObject responseData = okUtils.jsonResponse(response);

                    if (response.isSuccessful()) {
                        final BigInteger serverPublicKey = CommonCryptoUtils.base64ToInt(responseData.getString("public_key"));

                        // Nothing is stored unless the signature check passes; on failure the
                        // promise is rejected with code "-1" and the reset session stays empty.
                        if (DiffieHellmanUtility.verifyMessageSignature(responseData.getString("signature"),
                                serverPublicKey, localDHPrivateKey, localDHPublicKey, responseData.getString("server_pem"))) {
                            // A fresh RSA pair is made for each session; registerMSISDN later
                            // sends its public half as client_pem.
                            final KeyPair pair = RSAUtility.generateRSAKeyPair();
                            userSessionManager.setUserSessionId(responseData.getString("session_id"));
                            userSessionManager.setClientRsaPrivateKey(pair.getPrivate());
                            userSessionManager.setClientRsaPublicKey(pair.getPublic());
                            // The signature is added to the response object itself, so JavaScript
                            // receives it next to the server's fields.
                            responseData.put("client_signature", RSAUtility.getMessageSignature(pair, localDHPrivateKey, localDHPublicKey, serverPublicKey));
                            promise.resolve(BridgeUtils.toNative(responseData));
                        }
                        else {
                            promise.reject("-1", "Couldn't verify server response");
                        }
                    }
                    else {
                        APIClientReactNativeModule.rejectWithErrorResponse(promise, response, responseData);
                    }
                } catch (Exception e) {
                    Timber.e(e, "Failed to parse response body");
                    APIClientReactNativeModule.rejectWithException(promise, response, e);
                }
            }
        });
    }

    /**
     * Clears the stored session without contacting the server and resolves with null.
     */
    @ReactMethod
    public void resetSession(final Promise promise) throws JSONException {
        userSessionManager.resetUserSession();
        promise.resolve(null);
    }

    /**
     * Needs createSession to have succeeded first, because the client RSA public key it encodes is
     * set only there.
     */
    @ReactMethod
    public void registerMSISDN(final String msisdn, String signature, String appHash, final Promise promise) throws JSONException {
        final String clientPem = CommonCryptoUtils.encodePublicPem(userSessionManager.getClientRsaPublicKey());

        JSONObject data = new JSONObject();
        data.put("msisdn", msisdn);
        data.put("signature", signature);
        data.put("client_pem", clientPem);
        data.put("app_hash", appHash);

        Call call = apiClient.newCall(okUtils.post("activation/device_info/{sessionId}/", data).build());

        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                callFailureRejection(promise);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {
                    JSONObject responseData = okUtils.jsonResponse(response);

                    if (response.isSuccessful()) {
                        // The msisdn and the REGISTER_MSISDN state are saved only after the server
                        // accepts the request.
                        userSessionManager.setUserMsisdn(msisdn);
                        userSessionManager.setUserSessionState(SessionState.REGISTER_MSISDN);
                        promise.resolve(BridgeUtils.toNative(responseData));
                    } else {
                        APIClientReactNativeModule.rejectWithErrorResponse(promise, response, responseData);
                    }
                } catch (Exception e) {
                    Timber.e(e, "Failed to parse response body");
                    APIClientReactNativeModule.rejectWithException(promise, response, e);
                }
            }
        });
    }

    /**
     * Sends the SMS code; on success the response's "username" is stored as the SRP username and
     * its "next" field picks the session state.
     */
    @ReactMethod
    public void verifyMSISDN(final String otp, final Promise promise) throws JSONException {

        JSONObject data = new JSONObject();
        data.put("sms_code", otp);

        Call call = apiClient.newCall(okUtils.post("activation/verify_msisdn/{sessionId}/", data).build());

        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                callFailureRejection(promise);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {

                    JSONObject responseData = okUtils.jsonResponse(response);

                    if (response.isSuccessful()) {
                        // Stored before the switch, so both passphrase paths can read it whatever
                        // "next" is.
                        userSessionManager.setUserSrpUsername(responseData.getString("username"));

                        final String next = responseData.getString("next");

                        // "activate_new" leads to setPassphrase and "reactivate_unidentified" to
                        // verifyPassphrase; any other value leaves the state as it was, yet the
                        // promise still resolves and JavaScript can read "next" itself.
                        switch (next) {
                            case "activate_new":
                                userSessionManager.setUserSessionState(SessionState.REGISTER_NEW);
                                break;

                            case "reactivate_unidentified":
                                userSessionManager.setUserSessionState(SessionState.VERIFY_EXISTING);
                                break;

                            default:
                                break;
                        }

                        promise.resolve(BridgeUtils.toNative(responseData));
                    } else {
                        APIClientReactNativeModule.rejectWithErrorResponse(promise, response, responseData);
                    }
                } catch (Exception e) {
                    Timber.e(e, "Failed to parse response body");
                    APIClientReactNativeModule.rejectWithException(promise, response, e);
                }
            }
        });

    }

    /**
     * Registers a new PIN: only the salt and an SRP verifier derived from username and PIN are
     * sent, never the PIN itself.
     */
    @ReactMethod
    public void setPassphrase(final String pin, final Promise promise) throws JSONException {

        final String srpUsername = this.userSessionManager.getUserSrpUsername();

        final byte[] salt = srp6VerifierGenerator.generateRandomSalt();
        // The verifier is computed from the salt as a BigInteger, while the raw salt bytes are
        // what get Base64-encoded for the server.
        final BigInteger s = BigIntegerUtils.bigIntegerFromBytes(salt);
        final BigInteger v = srp6VerifierGenerator.generateVerifier(s, srpUsername, pin);

        JSONObject data = new JSONObject();
        data.put("accepted_eula", true);
        data.put("s", Base64.encodeToString(salt, Base64.NO_WRAP));
        data.put("v", Base64.encodeToString(BigIntegerUtils.bigIntegerToBytes(v), Base64.NO_WRAP));

        final String path = "activation/verify_new/{sessionId}/";

        Call call = apiClient.newCall(okUtils.post(path, data).build());

        call.enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                callFailureRejection(promise);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {

                try {
                    JSONObject responseData = okUtils.jsonResponse(response);

                    if (response.isSuccessful()) {
                        // On success the server gives a device id and a next_session that replaces
                        // the activation session id, and the state moves to NEED_LOGIN.
                        userSessionManager.setUserDeviceId(responseData.getString("device_id"));
                        userSessionManager.setUserSessionId(responseData.getString("next_session"));
                        userSessionManager.setUserSessionState(SessionState.NEED_LOGIN);
                        promise.resolve(BridgeUtils.toNative(responseData));
                    } else {
                        APIClientReactNativeModule.rejectWithErrorResponse(promise, response, responseData);
                    }
                } catch (Exception e) {
                    Timber.e(e, "Failed to parse response body");
                    APIClientReactNativeModule.rejectWithException(promise, response, e);
                }
            }
        });

    }

    /**
     * Proves an existing PIN with SRP in two requests: this one sends the client value A, and the
     * reply's salt s and value B feed step2, which sends M1.
     */
    @ReactMethod
    public void verifyPassphrase(final String pin, final Promise promise) throws SRP6Exception, JSONException {
        final String srpUsername = this.userSessionManager.getUserSrpUsername();

        final SRP6IdentificationClientSession srpClientSession = Srp6ClientSessionGenerator.getSrp6ClientSession(SRP6FlowSession.Flow.IDENTIFICATION, SRP6IdentificationClientSession.class);

        // These routines decide how x, M1, the server evidence, the multiplier and the hashed keys
        // are computed, so they must be set before step1 and must match what the server computes,
        // or the evidence checks fail.
        srpClientSession.setXRoutine(new XRoutineWithUserIdentity());
        srpClientSession.setClientEvidenceRoutine(new McashClientEvidenceRoutine());
        srpClientSession.setServerEvidenceRoutine(new McashServerEvidenceRoutine());
        srpClientSession.setSessionMultiplierRoutine(new McashSessionMultiplierRoutine());
        srpClientSession.setHashedKeysRoutine(new McashHashRoutine());

        // step1 records username and PIN in the session and returns the public value A; the same
        // session object must be used later for step2 and step3.
        final BigInteger A = srpClientSession.step1(srp6CryptoParams, srpUsername, pin);
        final String encodedClientA = Base64.encodeToString(BigIntegerUtils.bigIntegerToBytes(A), Base64.NO_WRAP);
        Timber.d("client A: %s", encodedClientA);

        JSONObject data = new JSONObject();
        data.put("A", encodedClientA); // Base64 encoded client challenge
        data.put("passphrase_type", null);

        final String path = "activation/verify_existing_challenge/{sessionId}/";
        Call call = apiClient.newCall(okUtils.post(path, data).build());

        call.enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                callFailureRejection(promise);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {
                    JSONObject responseData = okUtils.jsonResponse(response);

                    if (response.isSuccessful()) {

                        final String s = responseData.getString("s");
                        final String B = responseData.getString("B");

                        // Passes the same client session on, since step2 relies on the state that
                        // step1 left in it.
                        verifyPassphraseChallengeForReactivationResponse(srpClientSession, s, B, promise);
                    } else {
                        APIClientReactNativeModule.rejectWithErrorResponse(promise, response, responseData);
                    }
                } catch (Exception e) {
                    Timber.e(e, "Failed to parse response body");
                    APIClientReactNativeModule.rejectWithException(promise, response, e);
                }
            }
        });

    }

    /**
     * Second SRP round trip: computes M1 from the server's salt and B, sends it, and checks the
     * server's answer with step3.
     */
    private void verifyPassphraseChallengeForReactivationResponse(
            final SRP6IdentificationClientSession sessionClient,
            final String encodedSrpServerSalt,
            final String encodedServerChallenge,
            final Promise promise) throws SRP6Exception, JSONException {

        // Both values arrive Base64 encoded and are turned from bytes back into BigIntegers before
        // step2.
        final BigInteger srpServerSalt = BigIntegerUtils.bigIntegerFromBytes(Base64.decode(encodedSrpServerSalt, Base64.NO_WRAP));
        final BigInteger serverChallenge = BigIntegerUtils.bigIntegerFromBytes(Base64.decode(encodedServerChallenge, Base64.NO_WRAP));

        // Compute the client evidence message 'M1'
        final BigInteger M = sessionClient.step2(srpServerSalt, serverChallenge).M1;
        final String encodedClientEvidenceMessage = Base64.encodeToString(BigIntegerUtils.bigIntegerToBytes(M), Base64.NO_WRAP);

        Timber.d("Client proof M1 computed");

        JSONObject data = new JSONObject();
        data.put("accepted_eula", "true");
        data.put("M", encodedClientEvidenceMessage);
        final String path = "activation/verify_existing/{sessionId}/";
        Call call = apiClient.newCall(okUtils.post(path, data).build());

        call.enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                callFailureRejection(promise);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {

                    JSONObject responseData = okUtils.jsonResponse(response);

                    if (response.isSuccessful()) {
                        // step3 throws SRP6Exception when HAMK does not match, which the catch
                        // below turns into a rejection, so the session state is only changed after
                        // the server has been verified.
                        final BigInteger HAMK = BigIntegerUtils.bigIntegerFromBytes(Base64.decode(responseData.getString("HAMK"), Base64.NO_WRAP));
                        sessionClient.step3(HAMK);
                        userSessionManager.setUserSessionState(SessionState.NEED_LOGIN);
                        userSessionManager.setUserDeviceId(responseData.getString("device_id"));
                        userSessionManager.setUserSessionId(responseData.getString("next_session"));

                        promise.resolve(BridgeUtils.toNative(responseData));
                    } else {
                        APIClientReactNativeModule.rejectWithErrorResponse(promise, response, responseData);
                    }
                } catch (Exception e) {
                    Timber.e(e, "Failed to parse response body");
                    APIClientReactNativeModule.rejectWithException(promise, response, e);
                }
            }
        });

    }


    /**
     * Fetches the confirm_new resource with GET and hands the response to JavaScript unchanged; no
     * session state is touched.
     */
    @ReactMethod
    public void getConfirmNewWarning(final Promise promise) {
        Call call = apiClient.newCall(okUtils.get("activation/confirm_new/{sessionId}/").build());

        call.enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                callFailureRejection(promise);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {
                    JSONObject responseData = okUtils.jsonResponse(response);

                    if (response.isSuccessful()) {
                        promise.resolve(BridgeUtils.toNative(responseData));
                    } else {
                        APIClientReactNativeModule.rejectWithErrorResponse(promise, response, responseData);
                    }
                } catch (Exception e) {
                    Timber.e(e, "Failed to parse response body");
                    APIClientReactNativeModule.rejectWithException(promise, response, e);
                }
            }
        });
    }

    /**
     * Posts confirm_new=true to the same path and resolves with the server response; session state
     * is not changed here.
     */
    @ReactMethod
    public void confirmNewActivation(final Promise promise) throws JSONException {

        JSONObject data = new JSONObject();
        data.put("confirm_new", true);

        Call call = apiClient.newCall(okUtils.post("activation/confirm_new/{sessionId}/", data).build());

        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                callFailureRejection(promise);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {
                    JSONObject responseData = okUtils.jsonResponse(response);

                    if (response.isSuccessful()) {
                        promise.resolve(BridgeUtils.toNative(responseData));
                    } else {
                        APIClientReactNativeModule.rejectWithErrorResponse(promise, response, responseData);
                    }
                } catch (Exception e) {
                    Timber.e(e, "Failed to parse response body");
                    APIClientReactNativeModule.rejectWithException(promise, response, e);
                }
            }
        });

    }

    /**
     * Shared by all requests for connection failures; the IOException itself is not passed on.
     */
    private void callFailureRejection(final Promise promise) {
        promise.reject("HTTP_FAILED", "Couldn't connect to server");
    }

}
