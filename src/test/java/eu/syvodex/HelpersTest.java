/*
 * Checks the helpers the modules rest on, each test under Robolectric's application context: JSON
 * and bridge conversions, relative and GMT time strings, the Diffie-Hellman exchange and its RSA
 * signature, session storage, URL templates, signing URIs and the auth cookie. The session tests
 * build fresh UserSessionManager instances on the same context to show values outlive the instance
 * that wrote them.
 */
package eu.syvodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;

import eu.syvodex.api.crypto.CommonCryptoUtils;
import eu.syvodex.api.crypto.DiffieHellmanUtility;
import eu.syvodex.api.crypto.RSAUtility;
import eu.syvodex.api.crypto.SecureRandomProvider;
import eu.syvodex.api.session.UserSessionManager;
import eu.syvodex.api.utils.OkUtils;
import eu.syvodex.api.utils.TimeUtils;
import eu.syvodex.api.utils.UriUtils;
import eu.syvodex.api.utils.WebUtils;
import eu.syvodex.react.modules.utils.BridgeUtils;
import eu.syvodex.react.modules.utils.JsonConvert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The public helpers that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Shared by the time-string and session tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void jsonConvertRoundTripsNestedValuesWithWholeNumbersAsInts() throws Exception {
        // Holds a whole number, a fraction, a long beyond int range, a null and a nested array
        // with an object.
        JSONObject json = new JSONObject("{\"i\":3,\"d\":2.5,\"l\":5000000000,\"s\":\"x\",\"b\":true,\"n\":null,"
                + "\"m\":{\"a\":[1,2.5,5000000000,\"y\",false,null,{\"z\":7}]}}");
        WritableMap map = JsonConvert.jsonToReact(json);
        // Compares text, so key order and number form both count: 3 must come back as 3, not 3.0,
        // and 5000000000 not as 5.0E9.
        assertEquals(json.toString(), JsonConvert.reactToJSON(map).toString());
    }

    @Test
    public void bridgeUtilsNumberRules() throws Exception {
        WritableMap map = JsonConvert.jsonToReact(new JSONObject("{\"i\":3,\"m\":{\"a\":[1,null,\"y\"]}}"));
        // Every bridge number becomes a double, nested ones too.
        JSONObject json = BridgeUtils.toJSON(map);
        // replace(".0", "") strips the fractions from 3.0 and 1.0 so the shape can be compared;
        // the next assertion checks the value really is a double.
        assertEquals("{\"i\":3,\"m\":{\"a\":[1,null,\"y\"]}}", json.toString().replace(".0", ""));
        assertEquals(3.0, json.get("i"));
        // Longs reach JavaScript as strings; ints and nested JSON keep their types.
        WritableMap back = BridgeUtils.toNative(new JSONObject("{\"l\":5000000000,\"i\":4,\"o\":{\"a\":[true,null]}}"));
        assertEquals("5000000000", back.getString("l"));
        assertEquals(4, back.getInt("i"));
        assertTrue(back.getMap("o").getArray("a").getBoolean(0));
        assertEquals(ReadableType.Null, back.getMap("o").getArray("a").getType(1));
        // singletonMap accepts a null value, giving a nested key whose bridge type must be Null.
        ArrayList<Object> list = new ArrayList<>(Arrays.asList(1, null, Collections.singletonMap("k", null)));
        ReadableArray array = BridgeUtils.toNative(list);
        assertNull(array.getString(1));
        assertEquals(ReadableType.Null, array.getMap(2).getType("k"));
        // Bytes go out unsigned and come back by their low 8 bits.
        ReadableArray ints = BridgeUtils.toNativeIntArray(new byte[] {-1, -128, 5});
        assertEquals(255, ints.getInt(0));
        assertEquals(128, ints.getInt(1));
        WritableNativeArray wide = new WritableNativeArray();
        wide.pushInt(300);
        wide.pushInt(200);
        // Only the low 8 bits are kept: 300 is 256 + 44, giving 44, and 200 read as a signed byte
        // is 200 - 256 = -56.
        assertArrayEquals(new byte[] {44, -56}, BridgeUtils.toBytes(wide));
        // "é" is 0xC3 0xA9 in UTF-8, and 0xC3 read as a signed byte is -61, so this overload keeps
        // signed values, unlike the byte[] one.
        assertEquals(-61, BridgeUtils.toNativeIntArray("é").getInt(0));
    }

    @Test
    public void timeUtilsAgoStringsAndGmt() throws Exception {
        Date now = TimeUtils.parseTimeString("2026-03-04 12:00:00");
        // 30 s counts as "just now"; 5 minutes and 10 ms still shows 5 minutes, and exactly 3
        // hours shows 3 hours.
        assertEquals("just now", TimeUtils.buildAgoString(context, now, new Date(now.getTime() - 30_000)));
        assertEquals("5 minutes ago", TimeUtils.buildAgoString(context, now, new Date(now.getTime() - 5 * 60_000 - 10)));
        assertEquals("3 hours ago", TimeUtils.buildAgoString(context, now, new Date(now.getTime() - 3 * 3600_000)));
        // Days count from the old date's midnight: Monday 22:00 to Wednesday 01:00 is 2 days.
        Calendar old = Calendar.getInstance();
        old.set(2026, Calendar.MARCH, 2, 22, 0, 0);
        Calendar cur = Calendar.getInstance();
        cur.set(2026, Calendar.MARCH, 4, 1, 0, 0);
        // Only 27 hours pass, but counting from 2 March 00:00 to 4 March 01:00 gives 2 days.
        assertEquals("2 days ago", TimeUtils.buildAgoString(context, cur.getTime(), old.getTime()));

        // The epoch prints as midnight whatever the default time zone is.
        assertEquals("1970-01-01 00:00:00", TimeUtils.dateToGMTString(new Date(0)));
        // Equal after the round trip because now, parsed from a string with whole seconds, has no
        // milliseconds to lose.
        assertEquals(now, TimeUtils.GMTStringToDate(TimeUtils.dateToGMTString(now)));
    }

    @Test
    public void dhSecretAndSignedKeyExchangeVerifyFromTheOtherSide() throws Exception {
        BigInteger clientPrivate = DiffieHellmanUtility.generateDhPrivateKey(SecureRandomProvider.getSecureRandom());
        BigInteger serverPrivate = DiffieHellmanUtility.generateDhPrivateKey(SecureRandomProvider.getSecureRandom());
        BigInteger clientPublic = DiffieHellmanUtility.generateDhPublicKey(clientPrivate);
        BigInteger serverPublic = DiffieHellmanUtility.generateDhPublicKey(serverPrivate);
        // Each side combines the other's public value with its own private value and both reach
        // the same secret.
        assertEquals(DiffieHellmanUtility.generateDhSecretKey(serverPublic, clientPrivate),
                DiffieHellmanUtility.generateDhSecretKey(clientPublic, serverPrivate));
        // A 2048-bit public value survives the Base64 round trip unchanged.
        assertEquals(clientPublic, CommonCryptoUtils.base64ToInt(CommonCryptoUtils.int2Base64(clientPublic)));

        KeyPair client = RSAUtility.generateRSAKeyPair();
        String signature = RSAUtility.getMessageSignature(client, clientPrivate, clientPublic, serverPublic);
        String pem = CommonCryptoUtils.encodePublicPem(client.getPublic());
        // The verifier passes serverPrivate where the signer passed clientPrivate, so the check
        // passes only if the signed content is something both sides can compute from their own
        // values.
        assertTrue(DiffieHellmanUtility.verifyMessageSignature(signature, clientPublic, serverPrivate, serverPublic, pem));
        String otherPem = CommonCryptoUtils.encodePublicPem(RSAUtility.generateRSAKeyPair().getPublic());
        // The same signature fails against another RSA key's PEM.
        assertFalse(DiffieHellmanUtility.verifyMessageSignature(signature, clientPublic, serverPrivate, serverPublic, otherPem));
    }

    @Test
    public void sessionManagerStoresKeysAsPemAndResets() throws Exception {
        UserSessionManager session = new UserSessionManager(context);
        KeyPair pair = RSAUtility.generateRSAKeyPair();
        session.setClientRsaPrivateKey(pair.getPrivate());
        session.setClientRsaPublicKey(pair.getPublic());
        session.setSessionKey(new byte[] {1, 2});
        assertEquals(pair.getPrivate(), session.getClientRsaPrivateKey());
        // Read back through a new instance on the same context, so the keys are stored, not only
        // held in fields.
        assertEquals(pair.getPublic(), new UserSessionManager(context).getClientRsaPublicKey());
        assertArrayEquals(new byte[] {1, 2}, new UserSessionManager(context).getSessionKey());

        session.resetUserSession();
        assertNull(session.getClientRsaPrivateKey());
        assertNull(new UserSessionManager(context).getSessionKey());
        // A reset leaves state value 1, the value createSession also leaves in JobsTest.
        assertEquals(1, session.getUserSessionState().getValue());
    }

    @Test
    public void okUtilsExpandsUrlTemplates() {
        UserSessionManager session = new UserSessionManager(context);
        session.setBaseURL("http://api");
        OkUtils okUtils = new OkUtils(session);
        // A path with a leading slash goes straight after the base URL, while a relative one gets
        // /appapi/v1/ in between; an unset {sessionId} is left as written.
        assertEquals("http://api/x", okUtils.replaceUrlParams("/x"));
        assertEquals("http://api/appapi/v1/a/{sessionId}/", okUtils.replaceUrlParams("a/{sessionId}/"));
        // With no session URL set, a template starting with {sessionUri} comes back unchanged,
        // without the base URL.
        assertEquals("{sessionUri}login/", okUtils.replaceUrlParams("{sessionUri}login/"));
        session.setUserSessionId("s1");
        session.setUserSrpUsername("u1");
        session.setUserSessionURL("/session/9/");
        // Once set, "/session/9/" replaces {sessionUri} and is then put under the base URL, and
        // the ids fill their placeholders.
        assertEquals("http://api/session/9/login/s1/u1", okUtils.replaceUrlParams("{sessionUri}login/{sessionId}/{userId}"));
    }

    @Test
    public void signingUriEncodesEachPathSegmentAndKeepsTheQuery() {
        // Encoded segments such as a%20b stay as they are, a slash is added after the last
        // segment, and the query and fragment are kept unchanged.
        assertEquals("http://h:8080/a%20b/c:d/?x=1&y=%2F#f",
                UriUtils.buildSigningUri(Uri.parse("http://h:8080/a%20b/c:d?x=1&y=%2F#f")));
    }

    @Test
    public void authCookieHoldsSessionIdAndHashOfTheKeyHash() throws Exception {
        byte[] keyHash = {9, 8, 7};
        String cookie = WebUtils.generateAuthCookie("sid", keyHash);
        assertTrue(cookie.startsWith("mcash_auth="));
        // The cookie value is URL-safe Base64 of "sid|" followed by the SHA-256 of the key hash,
        // which the next two assertions take apart.
        byte[] value = Base64.decode(cookie.substring("mcash_auth=".length()), Base64.URL_SAFE);
        assertEquals("sid|", new String(value, 0, 4, "UTF-8"));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(keyHash), Arrays.copyOfRange(value, 4, value.length));
    }
}
