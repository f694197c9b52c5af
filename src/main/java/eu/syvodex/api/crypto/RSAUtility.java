package eu.syvodex.api.crypto;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Utility class for RSA cryptographic operations.
 * It is a utility class and can be also called from other packages, whenever you want to create RSA keypair.
 * 
 */
public class RSAUtility {
    private static final String CHARSET_ENCODING = "UTF-8";
    private static final String RSA_ALGORITHM = "RSA";

    private RSAUtility() {
        // util class
    }

    /**
     * Generate temporary RSA 2048 bit keypair - always default from Android.
     * @return generated RSA <code>KeyPair</code>
     * @throws GeneralSecurityException when generating of RSA keypair fails
     */
    public static KeyPair generateRSAKeyPair() throws GeneralSecurityException {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA_ALGORITHM);
            generator.initialize(2048);

            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException ex) {
            Timber.e(ex.getCause(), "Key generator does not support %s algorithm", RSA_ALGORITHM);
            throw ex;
        }
    }

    /**
     * Generates signature of local and remote public keys using local private RSA key and DH keys exchanged with the
     * server.
     * @param clientRsaKeyPair local RSA keypair
     * @param dhPrivateKey DH private key
     * @param localDhPublicKey local DH public key
     * @param serverDhPublicKey server's DH key used to generate verification key.
     * @return <code>String</code> with verification data
     * @throws GeneralSecurityException
     */
    public static String getMessageSignature(KeyPair clientRsaKeyPair,
            BigInteger dhPrivateKey, BigInteger localDhPublicKey, BigInteger serverDhPublicKey)
            throws GeneralSecurityException {
        return Base64.encodeToString(calculateMessageSignature(clientRsaKeyPair, dhPrivateKey, localDhPublicKey,
                serverDhPublicKey), Base64.NO_WRAP);
    }

    /**
     * Provides logic for message signature calculation - does not transfer data to Base64 string.
     * @return the 16 byte IV followed by the encrypted message signature
     * @throws GeneralSecurityException
     */
    static byte[] calculateMessageSignature(KeyPair clientRsaKeyPair,
            BigInteger dhPrivateKey, BigInteger localDhPublicKey, BigInteger serverDhPublicKey)
            throws GeneralSecurityException {
        // A concatenation of the DH public keys (local + server) is signed with the client RSA private key using
        // SHA-1.
        final String messageContent = localDhPublicKey.toString() + serverDhPublicKey.toString();
        final Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(clientRsaKeyPair.getPrivate());
        signature.update(messageContent.getBytes(Charset.forName(CHARSET_ENCODING)));
        final byte[] resultSignature = signature.sign();

        // then encrypt the signature with the DH shared secret key using a random IV
        final byte[] requestEncryptionIV = new byte[16];
        CommonCryptoUtils.SRAND.nextBytes(requestEncryptionIV);
        final SecretKeySpec secretDhKey = DiffieHellmanUtility.generateDhSecretKey(serverDhPublicKey, dhPrivateKey);
        final Cipher cipherInstance = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipherInstance.init(Cipher.ENCRYPT_MODE, secretDhKey, new IvParameterSpec(requestEncryptionIV));
        final byte[] encryptedSignature = cipherInstance.doFinal(resultSignature);

        final byte[] requestObject = new byte[encryptedSignature.length + requestEncryptionIV.length];
        System.arraycopy(requestEncryptionIV, 0, requestObject, 0, requestEncryptionIV.length);
        System.arraycopy(encryptedSignature, 0, requestObject, requestEncryptionIV.length, encryptedSignature.length);

        return requestObject;
    }
}
