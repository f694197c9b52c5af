/*
 * Signs outgoing HTTP requests aimed at the API base URL stored by UserSessionManager. intercept
 * first adds timestamp, device, User-Agent and body-digest headers to a builder. It then hands
 * that builder to getRSABuilder, which reads those X-Auka headers back into a canonical string,
 * signs it with the stored RSA private key and sets the Authorization header. The digest header
 * must be on the builder before getRSABuilder runs, because only headers already present are
 * covered by the signature.
 */
package eu.syvodex.api.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import eu.syvodex.api.session.UserSessionManager;
import eu.syvodex.api.utils.TimeUtils;
import eu.syvodex.api.utils.UriUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import timber.log.Timber;

public class RsaAuthenticationInterceptor implements Interceptor {

    private UserSessionManager userSessionManager;
    private Context context;

    @Inject
    public RsaAuthenticationInterceptor(UserSessionManager userSessionManager, Context context) {
        this.userSessionManager = userSessionManager;
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Timber.d("RSA Authentication interceptor");

        Request originalRequest = chain.request();
        String urlString = originalRequest.url().toString();
        // Requests outside the base URL, or under base URL plus "/_ah/", are passed on unchanged
        // with no headers or signature.
        if (!urlString.startsWith(userSessionManager.getBaseURL()) ||
                urlString.startsWith(userSessionManager.getBaseURL() + "/_ah/")) {
            return chain.proceed(originalRequest);
        }
        Request.Builder builder = originalRequest.newBuilder()
                .header("X-Auka-Timestamp", TimeUtils.dateToGMTString(new Date()));

        if (!TextUtils.isEmpty(userSessionManager.getDeviceId()))
            builder = builder.header("X-Auka-Device", userSessionManager.getDeviceId());

        String userAgent = System.getProperty("http.agent");
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            userAgent = userAgent.concat(" App Version: ").concat(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        builder = builder.header("User-Agent", userAgent);

        // Starts empty so a request with no body still gets a digest header, computed over zero
        // bytes.
        byte[] bodyByteArray = {};
        Buffer requestBuffer = null;
        try {
            if (originalRequest.body() != null) {
                requestBuffer = new Buffer();
                originalRequest.body().writeTo(requestBuffer);
                bodyByteArray = requestBuffer.readByteArray();
                // The body is replaced with one built from the captured bytes, so the bytes sent
                // are exactly the bytes hashed below.
                originalRequest = originalRequest.newBuilder().method(originalRequest.method(), RequestBody.create(originalRequest.body().contentType(), bodyByteArray)).build();
            }

            MessageDigest digest = MessageDigest.getInstance("SHA256");
            byte[] sha256Digested = digest.digest(bodyByteArray);
            String base64Digest = Base64.encodeToString(sha256Digested, Base64.NO_WRAP);
            // The header value has the form "SHA256=" followed by the Base64 of the 32-byte hash,
            // with no line breaks.
            String contentDigestHeader = "SHA256=" + base64Digest;
            builder.header("X-Auka-Content-Digest", contentDigestHeader);

        } catch (NoSuchAlgorithmException e) {
            Timber.e(e.getCause(), "Message digest failed");
        } finally {
            if (requestBuffer != null)
                requestBuffer.close();
        }

        // builder was created before the body was rebuilt, so getRSABuilder must put the rebuilt
        // body back on it.
        Request rsaRequest = getRSABuilder(originalRequest, builder).build();
        return chain.proceed(rsaRequest);
    }

    /**
     * Builds a request from builder only to read its final method, URL and headers, then returns a
     * fresh builder with the Authorization header set or cleared.
     */
    Request.Builder getRSABuilder(Request originalRequest, Request.Builder builder) {
        builder.method(originalRequest.method(), originalRequest.body());
        Request request = builder.build();
        Request.Builder newBuilder = request.newBuilder();
        try {
            if (userSessionManager.getClientRsaPrivateKey() != null) {

                // Canonical form is "METHOD|signing-uri|" followed by the sorted X-Auka headers,
                // for example "POST|uri|X-AUKA-DEVICE=d&X-AUKA-TIMESTAMP=t".
                StringBuilder canonicalString = new StringBuilder()
                        .append(request.method().toUpperCase()).append("|")
                        .append(UriUtils.buildSigningUri(Uri.parse(request.url().uri().toString()))).append("|");

                Set<String> headerSet = request.headers().names();
                Map<String, String> X_Auka_Headers = new HashMap<>();

                for (String h : headerSet) {
                    // Names are upper-cased both for matching and as map keys, so "x-auka-device"
                    // and "X-Auka-Device" yield the same key.
                    if (h.toUpperCase().startsWith("X-AUKA-")) {
                        X_Auka_Headers.put(h.toUpperCase(), request.headers().get(h));
                    }
                }

                List<String> keys = new ArrayList<>(X_Auka_Headers.keySet());
                // Sorting gives a fixed header order in the signed string, whatever order the
                // headers were added in.
                Collections.sort(keys, Collator.getInstance());

                // The separator is empty before the first pair and "&" before each later one, so
                // no leading "&" appears.
                String loopSeparator = "";
                for (String key : keys) {
                    Timber.d("appending key %s", key);
                    canonicalString.append(loopSeparator).append(key).append("=");
                    loopSeparator = "&";
                    Timber.d("appending value %s", X_Auka_Headers.get(key));
                    canonicalString.append(X_Auka_Headers.get(key));
                }

                String stringToSign = canonicalString.toString();
                Timber.d("string to sign: %s", stringToSign);
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(userSessionManager.getClientRsaPrivateKey());
                signature.update(stringToSign.getBytes(Charset.forName("UTF-8")));

                byte[] signedBytes = signature.sign();
                String base64String = Base64.encodeToString(signedBytes, Base64.NO_WRAP);
                String bearerToken;

                // With a session key, the token carries an HMAC-SHA256 of the raw signature bytes
                // before the signature, giving "2FA-RSA-SHA256 hmac sig". Otherwise it is just
                // "RSA-SHA256 sig".
                if (userSessionManager.getSessionKey() != null) {
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(userSessionManager.getSessionKey(), "HmacSHA256"));
                    byte[] authString = mac.doFinal(signedBytes);
                    bearerToken = String.format("2FA-RSA-SHA256 %s %s", Base64.encodeToString(authString, Base64.NO_WRAP), base64String);
                } else {
                    bearerToken = String.format("RSA-SHA256 %s", base64String);
                }

                newBuilder.header("Authorization", bearerToken);
            } else {
                // Without a private key the request is sent unsigned, and any Authorization header
                // it already had is dropped.
                newBuilder.removeHeader("Authorization");
            }
            newBuilder.method(originalRequest.method(), originalRequest.body());
            return newBuilder;
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException e) {
            Timber.e(e.getCause(), "Authorization header failed");
            newBuilder.method(originalRequest.method(), originalRequest.body());
        }
        return newBuilder;
    }

}
