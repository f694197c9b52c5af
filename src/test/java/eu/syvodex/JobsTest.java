/*
 * Drives each job end to end through an ExampleHost loaded before every test, calling
 * @ReactMethods as text lines and checking outcomes, session state and the requests that reached
 * the local ApiServer. The host's builder gets a network interceptor that records each request
 * after signing and can overwrite chosen fields of successful replies. The server runs once for
 * the class on a free port, and every test first points ApiClient at it. Helpers chain the
 * activation calls in order, createSession, registerMSISDN, verifyMSISDN and setPassphrase, and
 * each test uses a different MSISDN against the one server. Timber output, and System.out during
 * printed(), are gathered so tests can show that secrets never appear there.
 */
package eu.syvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.CookieManager;

import apiserver.ApiServer;

import com.nimbusds.srp6.BigIntegerUtils;

import eu.syvodex.api.crypto.CommonCryptoUtils;
import eu.syvodex.api.crypto.RSAUtility;
import eu.syvodex.api.network.RsaAuthenticationInterceptor;
import eu.syvodex.api.utils.UriUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

/**
 * Each job through the modules that MCashReactPackage creates, loaded by the example host,
 * against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * One server for the whole class, started in startServer and stopped in stopServer.
     */
    private static ApiServer server;
    private static String base;
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh host, request list and
     * log.
     */
    private final ExampleHost host = new ExampleHost();
    /** Requests as they leave, after signing. */
    private final List<Request> sent = new CopyOnWriteArrayList<>();
    /** When set, replies that hold these keys carry these values instead. */
    private JSONObject changes;
    /** What the modules log, and what they print while {@link #printed} runs. */
    private final StringBuffer logged = new StringBuffer();

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the system pick a free port, read back with port().
        server = ApiServer.start(0);
        base = "http://127.0.0.1:" + server.port();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void load() throws Exception {
        // A network interceptor runs after the application interceptors, including the RSA signer,
        // so sent holds requests as they leave, with their signature headers.
        host.load(new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
            sent.add(chain.request());
            Response response = chain.proceed(chain.request());
            // Only successful replies are rewritten; error bodies reach the modules unchanged.
            if (changes == null || !response.isSuccessful()) {
                return response;
            }
            try {
                // string() consumes the body, so the reply must be rebuilt with a new one even
                // when nothing changed.
                JSONObject body = new JSONObject(response.body().string());
                for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Only keys the reply already has are overwritten; no new keys are added.
                    if (body.has(key)) {
                        body.put(key, changes.get(key));
                    }
                }
                return response.newBuilder().body(ResponseBody.create(MediaType.parse("application/json"), body.toString())).build();
            } catch (JSONException e) {
                // A successful reply that is not a JSON object turns into an IOException, which
                // fails the module's call.
                throw new IOException(e);
            }
        }));
        // Runs before Timber is replaced, so setBaseUrl's own log lines are not in logged.
        resolve("ApiClient.setBaseUrl", base);
        // Earlier trees are removed first so the last test's tree does not keep writing into
        // another buffer.
        Timber.uprootAll();
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.append(message).append('\n');
            }
        });
    }

    private JSONObject printed(String call, Object... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // true makes the stream flush on each println, so nothing is left unbuffered when it is
        // swapped back.
        System.setOut(new PrintStream(bytes, true));
        try {
            return resolve(call, args);
        } finally {
            // Restored in finally, so a failed assertion inside resolve does not leave System.out
            // captured.
            System.setOut(out);
            logged.append(bytes);
        }
    }

    /** The SRP client proof M that the last request to the path carried. */
    private String sentProof(String path) throws Exception {
        Buffer body = new Buffer();
        // Copies the recorded request body into a buffer to read its JSON.
        lastSent(path).body().writeTo(body);
        return new JSONObject(body.readUtf8()).getString("M");
    }

    /** The host's outcome of one call with its arguments as a JSON array. */
    private String outcome(String call, Object... args) {
        // outcome("X.y", "a", 1) sends the line "X.y [\"a\",1]"; JSONObject.NULL in args becomes a
        // JSON null.
        return host.call(call + " " + new JSONArray(Arrays.asList(args)));
    }

    private Object resolved(String call, Object... args) throws Exception {
        String outcome = outcome(call, args);
        assertTrue(call + " -> " + outcome, outcome.startsWith("resolve "));
        // Wrapping in brackets lets any JSON value parse, object, string or null: "resolve null"
        // gives [null], and this returns Java null.
        JSONArray value = new JSONArray("[" + outcome.substring("resolve ".length()) + "]");
        return value.isNull(0) ? null : value.get(0);
    }

    private JSONObject resolve(String call, Object... args) throws Exception {
        return (JSONObject) resolved(call, args);
    }

    /** Rejects with a code and message that start with the given text. */
    private void reject(String start, String call, Object... args) {
        String outcome = outcome(call, args);
        // A prefix match, so "400 " accepts any 400 message.
        assertTrue(call + " -> " + outcome, outcome.startsWith("reject " + start));
    }

    private int state() {
        return host.sessionManager.getUserSessionState().getValue();
    }

    private Request lastSent(String path) {
        Request found = null;
        for (Request request : sent) {
            // Later matches overwrite earlier ones, so this is the last request whose encoded path
            // contains path, or null if none does.
            found = request.url().encodedPath().contains(path) ? request : found;
        }
        return found;
    }

    /** createSession, registerMSISDN and verifyMSISDN; gives verifyMSISDN's reply. */
    private JSONObject verifiedMsisdn(String msisdn) throws Exception {
        // registerMSISDN needs the client_signature that createSession returned.
        String signature = resolve("DeviceRegistration.createSession").getString("client_signature");
        resolve("DeviceRegistration.registerMSISDN", msisdn, signature, "hash");
        // server.smsCode gives the code the server issued for this MSISDN.
        return resolve("DeviceRegistration.verifyMSISDN", server.smsCode(msisdn));
    }

    private void activate(String msisdn, String pin) throws Exception {
        verifiedMsisdn(msisdn);
        resolve("DeviceRegistration.setPassphrase", pin);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the module's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void packageRegistersModulesAndViewOnOneSignedClient() throws Exception {
        // Compared as sorted sets, so registration order does not matter.
        assertEquals(new TreeSet<>(Arrays.asList("ApiClient", "DeviceRegistration", "DummyNetworkModule",
                "ExitModule", "ExtendedShareModule", "Networking", "PhoneNumberModule")), new TreeSet<>(host.modules.keySet()));
        OkHttpClient client = (OkHttpClient) field(host.modules.get("ApiClient"), "apiClient");
        // ApiClient and DeviceRegistration hold one client object.
        assertSame(client, field(host.modules.get("DeviceRegistration"), "apiClient"));
        // DummyNetworkModule has handed the same client to React Native's Networking module.
        assertSame(client, field(host.modules.get("Networking"), "mClient"));
        // The first application interceptor is the signer that load() added.
        assertTrue(client.interceptors().get(0) instanceof RsaAuthenticationInterceptor);
        assertEquals("android.widget.TextView", host.call("view ReactCameraScannerView"));
    }

    @Test
    public void getSessionAndSetBaseUrl() throws Exception {
        JSONObject session = resolve("ApiClient.getSession");
        assertEquals(base, session.getString("baseUrl"));
        assertEquals("en", session.getString("lang"));
        assertFalse(session.getBoolean("testBuild"));
        // A fresh session has state 0, and the unset fields are present as JSON null rather than
        // missing.
        assertEquals(0, session.getInt("state"));
        for (String key : new String[] {"msisdn", "deviceId", "userId"}) {
            assertTrue(key, session.isNull(key) && session.has(key));
        }
        assertEquals("http://other", resolve("ApiClient.setBaseUrl", "http://other").getString("baseUrl"));
    }

    @Test
    public void activationCreatesSessionRegistersVerifiesAndSetsPassphrase() throws Exception {
        String signature = resolve("DeviceRegistration.createSession").getString("client_signature");
        assertNotNull(host.sessionManager.getUserSessionId());
        assertNotNull(host.sessionManager.getClientRsaPrivateKey());
        // createSession stores a session id and a client key and moves state to 1.
        assertEquals(1, state());

        resolve("DeviceRegistration.registerMSISDN", "4711", signature, "hash");
        assertEquals("4711", host.sessionManager.getUserMsisdn());
        assertEquals(2, state());

        // A wrong code is rejected with 400 before the right one is sent.
        reject("400 ", "DeviceRegistration.verifyMSISDN", "x");
        JSONObject verified = resolve("DeviceRegistration.verifyMSISDN", server.smsCode("4711"));
        assertEquals("activate_new", verified.getString("next"));
        assertEquals(verified.getString("username"), host.sessionManager.getUserSrpUsername());
        // Activation moves state 2 after registerMSISDN, 4 after verifyMSISDN and 6 after
        // setPassphrase.
        assertEquals(4, state());

        JSONObject device = resolve("DeviceRegistration.setPassphrase", "1234");
        assertEquals(device.getString("device_id"), host.sessionManager.getDeviceId());
        assertEquals(device.getString("next_session"), host.sessionManager.getUserSessionId());
        assertEquals(6, state());
    }

    @Test
    public void createSessionRejectsAServerSignatureThatDoesNotVerify() throws Exception {
        // Another key than the one that signed the reply.
        changes = new JSONObject().put("server_pem", CommonCryptoUtils.encodePublicPem(RSAUtility.generateRSAKeyPair().getPublic()));
        // The server's reply is signed by a different key than the rewritten server_pem, so
        // verification fails and createSession rejects.
        reject("-1 Couldn't verify server response", "DeviceRegistration.createSession");
        assertNull(host.sessionManager.getUserSessionId());
        // The rejected session stores no session id and no client key.
        assertNull(host.sessionManager.getClientRsaPublicKey());
    }

    @Test
    public void rollcallLoginAndPassphraseChange() throws Exception {
        activate("4712", "1234");
        resolve("ApiClient.setBaseUrl", base + "/none");
        // A base URL with a path that does not exist makes rollcall fail with 404.
        reject("404 no such path", "ApiClient.rollcall", "en");
        resolve("ApiClient.setBaseUrl", base);
        String sessionUri = resolve("ApiClient.rollcall", "en").getString("session_uri");
        assertEquals(sessionUri, host.sessionManager.getUserSessionURL());

        reject("400 ", "ApiClient.loginWithPassphrase", "9999", "pin");
        // The challenge goes to the session URI that rollcall stored.
        assertEquals(sessionUri + "login/challenge/", lastSent("login/challenge/").url().encodedPath());
        // A wrong PIN leaves state at 6.
        assertEquals(6, state());

        // A server that doesn't prove it knows the verifier is refused.
        changes = new JSONObject().put("HAMK", "AAAA");
        // The reply still has HTTP 200, but a rewritten HAMK fails the client's check of the
        // server's proof.
        reject("200 Bad server credentials", "ApiClient.loginWithPassphrase", "1234", "pin");
        assertEquals(6, state());
        // Cleared so the next login gets the server's real reply.
        changes = null;
        resolve("ApiClient.loginWithPassphrase", "1234", "pin");
        // The client proof M that the login sent is not in the log.
        assertFalse(logged.toString().contains(sentProof("login/verify/")));
        assertEquals(7, state());
        assertNotNull(host.sessionManager.getSessionKey());
        // A successful login moves state to 7, stores a session key and sets an auth cookie for
        // the base URL.
        assertTrue(CookieManager.getInstance().getCookie(base).contains("mcash_auth="));

        resolve("ApiClient.changePassphrase", "5678", "pin");
        // After login, requests use the 2FA-RSA-SHA256 scheme rather than the RSA-SHA256 one seen
        // during activation.
        assertTrue(lastSent("change_passphrase/").header("Authorization").startsWith("2FA-RSA-SHA256 "));
        // The old PIN now fails and the new one logs in.
        reject("400 ", "ApiClient.loginWithPassphrase", "1234", "pin");
        resolve("ApiClient.loginWithPassphrase", "5678", "pin");
    }

    @Test
    public void reactivationConfirmsAndVerifiesTheExistingPassphrase() throws Exception {
        activate("4713", "1234");
        // Verifying an already activated MSISDN again leads to reactivate_unidentified and state
        // 5.
        assertEquals("reactivate_unidentified", verifiedMsisdn("4713").getString("next"));
        assertEquals(5, state());
        assertTrue(resolve("DeviceRegistration.getConfirmNewWarning").getString("warning").contains("4713"));
        assertTrue(resolve("DeviceRegistration.confirmNewActivation").getBoolean("confirm_new"));

        reject("400 ", "DeviceRegistration.verifyPassphrase", "0000");
        // A wrong existing passphrase leaves state at 5.
        assertEquals(5, state());
        // printed() also captures System.out, so the checks below cover printed text as well as
        // Timber.
        JSONObject device = printed("DeviceRegistration.verifyPassphrase", "1234");
        // The proof, which would let the PIN be found offline, is neither logged nor printed.
        String proof = sentProof("verify_existing/");
        assertFalse(logged.toString().contains(proof));
        // Checks the hex form too: the Base64 proof is decoded to an unsigned big integer and
        // printed as hex.
        assertFalse(logged.toString().contains(BigIntegerUtils.toHex(new BigInteger(1, Base64.decode(proof, Base64.NO_WRAP)))));
        assertEquals(device.getString("device_id"), host.sessionManager.getDeviceId());
        assertEquals(6, state());
    }

    @Test
    public void resetSessionClearsTheSession() throws Exception {
        activate("4714", "1234");
        // resetSession resolves with null and puts state back to 1.
        assertNull(resolved("DeviceRegistration.resetSession"));
        assertEquals(1, state());
        assertNull(host.sessionManager.getClientRsaPrivateKey());
        assertNull(host.sessionManager.getUserMsisdn());
        assertNull(host.sessionManager.getDeviceId());
    }

    @Test
    public void executeAndGetImageFromUrl() throws Exception {
        // The request map the module reads: url, method, headers, data as text and timeout.
        JSONObject request = new JSONObject().put("url", "rollcall/").put("method", "POST")
                .put("headers", new JSONObject().put("Content-Type", "application/json"))
                .put("data", "{\"language\":\"en\"}").put("timeout", 5);
        JSONObject result = resolve("ApiClient.execute", request);
        assertEquals(200, result.getInt("responseCode"));
        assertTrue(new JSONObject(result.getString("data")).has("session_uri"));
        // The header name is checked with the casing the result carries, Content-type.
        assertTrue(result.getJSONObject("headers").toString(), result.getJSONObject("headers").has("Content-type"));
        // getImageFromUrl resolves with Base64 of the raw reply body, here the rollcall JSON.
        String image = (String) resolved("ApiClient.getImageFromUrl", request);
        assertTrue(new JSONObject(new String(Base64.decode(image, Base64.DEFAULT), StandardCharsets.UTF_8)).has("session_uri"));

        request.put("url", "none/").put("method", "GET").put("data", JSONObject.NULL).put("timeout", 0);
        // A 404 rejects with the error body, a JSON object, as the message.
        reject("404 {", "ApiClient.execute", request);
        reject("404 {", "ApiClient.getImageFromUrl", request);
        // A null request is rejected by the module itself, not by the host.
        reject("-1 Request can't be null", "ApiClient.execute", JSONObject.NULL);
    }

    @Test
    public void interceptorSignsRequestsToTheBaseUrlOnly() throws Exception {
        String signature = resolve("DeviceRegistration.createSession").getString("client_signature");
        // The session was reset before this request, so it has no key to sign with.
        Request unsigned = lastSent("activation/request/");
        // createSession starts from a reset session with no key, so the request carries a
        // timestamp but no Authorization header.
        assertNull(unsigned.header("Authorization"));
        assertNotNull(unsigned.header("X-Auka-Timestamp"));

        resolve("DeviceRegistration.registerMSISDN", "4715", signature, "hash");
        Request signed = lastSent("device_info/");
        Buffer body = new Buffer();
        signed.body().writeTo(body);
        // The expected digest is SHA-256 of the exact body bytes, in standard Base64.
        String digest = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(body.readByteArray()), Base64.NO_WRAP);
        assertEquals("SHA256=" + digest, signed.header("X-Auka-Content-Digest"));
        // No device id is stored yet, so there is no X-Auka-Device header.
        assertNull(signed.header("X-Auka-Device"));
        assertTrue(signed.header("User-Agent").endsWith(" App Version: 1.0"));
        // Rebuilds the signed text: method, signing URI, then the upper-cased X-Auka headers as
        // name=value pairs joined with &, all separated by |.
        String canonical = "POST|" + UriUtils.buildSigningUri(Uri.parse(signed.url().toString()))
                + "|X-AUKA-CONTENT-DIGEST=SHA256=" + digest + "&X-AUKA-TIMESTAMP=" + signed.header("X-Auka-Timestamp");
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(host.sessionManager.getClientRsaPublicKey());
        rsa.update(canonical.getBytes(StandardCharsets.UTF_8));
        String authorization = signed.header("Authorization");
        assertTrue(authorization.startsWith("RSA-SHA256 "));
        // Verified with the client public key the session stored, so the signature was made with
        // the matching private key.
        assertTrue(rsa.verify(Base64.decode(authorization.substring("RSA-SHA256 ".length()), Base64.NO_WRAP)));

        host.sessionManager.setUserDeviceId("d1");
        JSONObject request = new JSONObject().put("url", "x/").put("method", "GET").put("headers", new JSONObject())
                .put("data", JSONObject.NULL).put("timeout", 0);
        reject("404 ", "ApiClient.execute", request);
        // Once a device id is stored, requests under the base URL carry it.
        assertEquals("d1", lastSent("/appapi/v1/x/").header("X-Auka-Device"));
        reject("404 ", "ApiClient.execute", request.put("url", "/_ah/y"));
        // Paths under /_ah/ get no timestamp, so the signer leaves them alone.
        assertNull(lastSent("/_ah/y").header("X-Auka-Timestamp"));
        // execute puts every URL under the base URL, so another host is asked through the shared client.
        OkHttpClient client = (OkHttpClient) field(host.modules.get("ApiClient"), "apiClient");
        client.newCall(new Request.Builder().url("http://localhost:" + server.port() + "/zz-other").build()).execute().close();
        assertNull(lastSent("/zz-other").header("X-Auka-Timestamp"));
    }

    @Test
    public void exitAppMovesTheTaskToTheBack() {
        // exitApp takes no Promise or Callback, so the host answers "done".
        assertEquals("done", host.call("ExitModule.exitApp []"));
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void getDeviceIsoCallsBackWithTheNetworkCountry() {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow TelephonyManager reports "no" as the network country.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("no");
        // The callback gets a null first argument and the ISO code second.
        assertEquals("callback [null,\"no\"]", host.call("PhoneNumberModule.getDeviceISO []"));
    }

    @Test
    public void shareImageContentStartsAChooserForAContentUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File image = new File(context.getCacheDir(), "receipt.png");
        // createNewFile returns false if the file already exists, so the test starts from a new
        // file.
        assertTrue(image.createNewFile());
        String args = new JSONArray(Arrays.asList("Share", Uri.fromFile(image).toString())).toString();
        assertEquals("done", host.call("ExtendedShareModule.shareImageContent " + args));

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("content://eu.syvodex.fileprovider/cache/receipt.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The send intent grants read access to that URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
