/*
 * Adds private keys to the shared PEM helpers: encodePrivatePem wraps a key's encoded bytes in
 * PRIVATE KEY armour, and decodePrivatePem strips any armour and rebuilds an RSA key from the
 * PKCS#8 bytes.
 */
package eu.syvodex.api.crypto;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Adds the private key PEM form (PKCS#8) to the public key members of {@link CommonCryptoUtils}.
 */
public class CryptoUtils extends CommonCryptoUtils {
    private static final String PRIVATE_KEY = "PRIVATE KEY";

    public static String encodePrivatePem(PrivateKey key) {
        // A null key gives null rather than a PEM string.
        return key == null ? null : encodePem(PRIVATE_KEY, key.getEncoded());
    }

    public static PrivateKey decodePrivatePem(String pem) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Throws InvalidKeySpecException when the decoded bytes are not a PKCS#8 RSA key.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decodePem(pem)));
    }
}
