package eu.syvodex.api.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import eu.syvodex.api.crypto.CryptoUtils;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import timber.log.Timber;

/**
 * Stores the user session values in shared preferences.
 */
public class UserSessionManager {

    private static final String USER_SESSION_PREFER_NAME = "USER_SESSION_PREFERENCES";
    private static final String KEY_USER_SESSION_ID = "USER_SESSION_ID";
    private static final String KEY_USER_DEVICE_ID = "USER_DEVICE_ID";
    private static final String KEY_USER_MSISDN = "USER_MSISDN";
    private static final String KEY_USER_SRP_USERNAME = "USER_SRP_USERNAME";
    private static final String KEY_CLIENT_PRIVATE_KEY = "CLIENT_PRIVATE_KEY";
    private static final String KEY_CLIENT_PUBLIC_KEY = "CLIENT_PUBLIC_KEY";
    private static final String KEY_USER_SESSION_STATE = "USER_SESSION_STATE";
    private static final String KEY_USER_SESSION_KEY = "USER_SESSION_KEY";
    private static final String KEY_BASE_URL = "BASE_URL";
    private static final String KEY_USER_SESSION_URL = "USER_SESSION_URL";

    private SharedPreferences mSharedPreferences;
    /**
     * In-memory copy of the session key, filled by setSessionKey or on the first getSessionKey.
     * All other values are read from preferences on every call.
     */
    private byte[] sessionKey;
    public UserSessionManager(Context c) {
        mSharedPreferences = c.getSharedPreferences(USER_SESSION_PREFER_NAME, Context.MODE_PRIVATE);
        Timber.tag(UserSessionManager.class.getSimpleName());
    }

    /**
     * With nothing stored, the default 0 maps to UNKNOWN.
     */
    public SessionState getUserSessionState() {
        return SessionState.fromValue(mSharedPreferences.getInt(KEY_USER_SESSION_STATE, 0));
    }

    public void setUserSessionState(SessionState state) {
        // apply() writes to disk in the background, but reads on these preferences see the new
        // value at once.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_USER_SESSION_STATE, state.getValue());
        editor.apply();
    }

    /**
     * Returns the session to ACTIVATION_SESSION, not UNKNOWN. The base URL and session URL are
     * kept.
     */
    public void resetUserSession() {
        setUserSessionState(SessionState.ACTIVATION_SESSION);
        setUserDeviceId(null);
        setUserSessionId(null);
        setUserMsisdn(null);
        setClientRsaPrivateKey(null);
        setClientRsaPublicKey(null);
        setUserSrpUsername(null);
        setSessionKey(null);
    }

    /**
     * Store the user Mobile Station Integrated Services Digital Number into the Shared preferences.
     *
     * @param msIsdn      Mobile Station Integrated Services Digital Number of the user.
     */
    public void setUserMsisdn(String msIsdn) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_USER_MSISDN, msIsdn);
        editor.apply();
    }

    /**
     * Obtain the stored user Mobile Station Integrated Services Digital Number
     *
     * @return User Mobile Station Integrated Services Digital Number.
     */
    public String getUserMsisdn() {
        return mSharedPreferences.getString(KEY_USER_MSISDN, null);
    }

    /**
     * Store the user session ID into the Shared preferences.
     *
     * @param sessionID      Refers to the current user session id.
     */
    public void setUserSessionId(String sessionID) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_USER_SESSION_ID, sessionID);
        editor.apply();
    }

    /**
     * Store the user session URL into the Shared preferences.
     *
     * @param sessionURL      Refers to the current user session url.
     */
    public void setUserSessionURL(String sessionURL) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_USER_SESSION_URL, sessionURL);
        editor.apply();
    }

    /**
     * Obtain the current User Session URL
     *
     * @return User Session URL.
     */
    public String getUserSessionURL() {
        return mSharedPreferences.getString(KEY_USER_SESSION_URL, null);
    }

    /**
     * Store the base url into the Shared preferences.
     *
     * @param baseURL      Refers to the base url of the API.
     */
    public void setBaseURL(String baseURL) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_BASE_URL, baseURL);
        editor.apply();
    }

    /**
     * Null until setBaseURL is called. The interceptor compares every request URL against this.
     */
    public String getBaseURL() {
        return mSharedPreferences.getString(KEY_BASE_URL, null);
    }

    /**
     * Obtain current User Session identifier or Label.
     *
     * @return User Session Identifier
     */
    public String getUserSessionId() {
        return mSharedPreferences.getString(KEY_USER_SESSION_ID, null);
    }

    /**
     * Store the user device identifier into the Shared preferences.
     */
    public void setUserDeviceId(String userDeviceId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_USER_DEVICE_ID, userDeviceId);
        editor.apply();
    }

    /**
     * Obtain the stored user device Id.
     *
     * @return User device Identifier
     */
    public String getDeviceId() {
        return mSharedPreferences.getString(KEY_USER_DEVICE_ID, null);

    }

    /**
     * Encode the client's  {@link java.security.PrivateKey} and store it.
     *
     * @param clientPrivateKey User private key.
     */
    public void setClientRsaPrivateKey(PrivateKey clientPrivateKey) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        String enc = CryptoUtils.encodePrivatePem(clientPrivateKey);
        editor.putString(KEY_CLIENT_PRIVATE_KEY, enc);
        editor.apply();
    }

    /**
     * Obtain the stored client's RSA {@link PrivateKey}, or null if none is stored or it
     * cannot be decoded.
     *
     * @return User Private Key
     */
    public PrivateKey getClientRsaPrivateKey() {
        // The key is decoded from PEM on every call, and the interceptor calls this twice per
        // signed request. A null result, from an empty entry or a decode failure, makes the
        // interceptor drop Authorization.
        String enc = mSharedPreferences.getString(KEY_CLIENT_PRIVATE_KEY, null);
        if (TextUtils.isEmpty(enc)) {
            return null;
        }
        try {
            return CryptoUtils.decodePrivatePem(enc);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Timber.e(e.getCause(), "Decoding Private Key failed");
        }
        return null;
    }

    /**
     * Encode the client's  {@link PublicKey} and store it.
     *
     * @param clientPublicKey user public key
     */
    public void setClientRsaPublicKey(PublicKey clientPublicKey) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        String enc = CryptoUtils.encodePublicPem(clientPublicKey);
        editor.putString(KEY_CLIENT_PUBLIC_KEY, enc);
        editor.apply();
    }

    /**
     * Obtain the stored client's RSA {@link PublicKey}, or null if none is stored or it
     * cannot be decoded.
     *
     * @return User Public Key
     */
    public PublicKey getClientRsaPublicKey() {
        String enc = mSharedPreferences.getString(KEY_CLIENT_PUBLIC_KEY, null);
        if (TextUtils.isEmpty(enc)) {
            return null;
        }
        try {
            return CryptoUtils.decodePublicPem(enc);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Timber.e(e.getCause(), "Decoding Public Key failed");
        }
        return null;
    }

    /**
     * Store the user's SRP username into the Shared preferences.
     *
     * @param username SRP username
     */
    public void setUserSrpUsername(String username) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_USER_SRP_USERNAME, username);
        editor.apply();
    }

    /**
     * Obtain the stored user's SRP username.
     *
     * @return Username
     */
    public String getUserSrpUsername() {
        return mSharedPreferences.getString(KEY_USER_SRP_USERNAME, null);
    }

    public void setSessionKey(byte[] sessionKey) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Null removes the entry and clears the cache, so the interceptor then builds plain
        // "RSA-SHA256" tokens.
        if (sessionKey != null) {
            editor.putString(KEY_USER_SESSION_KEY, Base64.encodeToString(sessionKey, Base64.NO_WRAP));
        } else {
            editor.remove(KEY_USER_SESSION_KEY);
        }
        editor.apply();
        this.sessionKey = sessionKey;
    }

    public byte[] getSessionKey() {
        // The stored value is decoded only once. After that, a change made through another
        // instance or straight in the preferences is not seen.
        if (sessionKey == null && mSharedPreferences.contains(KEY_USER_SESSION_KEY)) {
            sessionKey = Base64.decode(mSharedPreferences.getString(KEY_USER_SESSION_KEY, null), Base64.NO_WRAP);
        }
        return sessionKey;
    }
}
