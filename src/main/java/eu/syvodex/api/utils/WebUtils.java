/*
 * Builds the mcash_auth cookie string. The UTF-8 session id plus "|" is followed by a SHA-256
 * digest of the supplied bytes, and the whole buffer is encoded as URL-safe base64 without padding
 * or line breaks. When the digest algorithm cannot be obtained, the error is logged and an empty
 * string is returned.
 */
package eu.syvodex.api.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

public class WebUtils {
    // Generate cookie from base64(<sessionId>|sha256(<sessionKey>))
    public static String generateAuthCookie(String sessionId, byte[] sessionKeyHash) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA256");

            byte[] sessionIdBytes = (sessionId + "|").getBytes(Charset.forName("UTF-8"));
            // The given hash bytes are hashed once more here, and the result is always 32 bytes.
            byte[] sessionKeyBytes = digest.digest(sessionKeyHash);

            // The buffer is sized exactly to both parts, so array() holds only written bytes. For
            // "abc" that is 4 + 32 = 36 bytes, which encodes to 48 characters.
            ByteBuffer bytes = ByteBuffer.allocate(sessionIdBytes.length + sessionKeyBytes.length);

            bytes.put(sessionIdBytes);
            bytes.put(sessionKeyBytes);

            return "mcash_auth=" + Base64.encodeToString(bytes.array(), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "Failed to generate auth cookie");
            return "";
        }
    }
}
