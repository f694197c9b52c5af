package eu.syvodex.api.crypto;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Crypto values and conversions shared by login, registration and the key exchange.
 */
public class CommonCryptoUtils {
    public static final BigInteger N_2048 = SRPUtils.N_2048;
    public static final BigInteger G_2048 = SRPUtils.G_2048;
    public static final SecureRandom SRAND = SecureRandomProvider.getSecureRandom();

    private static final String PUBLIC_KEY = "PUBLIC KEY";

    /**
     * A fresh random, URL-safe value for each activation request path.
     */
    public static String generateNonce() {
        final byte[] nonce = new byte[16];
        SRAND.nextBytes(nonce);
        return Base64.encodeToString(nonce, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    /**
     * Big integers cross the wire as standard Base64 of their unsigned big-endian bytes.
     */
    public static String int2Base64(BigInteger value) {
        return Base64.encodeToString(SRPUtils.int2bytes(value), Base64.NO_WRAP);
    }

    public static BigInteger base64ToInt(String value) {
        return SRPUtils.bytes2int(Base64.decode(value, Base64.NO_WRAP));
    }

    public static String encodePublicPem(PublicKey key) {
        return key == null ? null : encodePem(PUBLIC_KEY, key.getEncoded());
    }

    public static PublicKey decodePublicPem(String pem) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodePem(pem)));
    }

    static String encodePem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.encodeToString(der, Base64.DEFAULT)
                + "-----END " + type + "-----\n";
    }

    /**
     * Drops the BEGIN and END lines and decodes the Base64 between them.
     */
    static byte[] decodePem(String pem) {
        return Base64.decode(pem.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
    }
}
