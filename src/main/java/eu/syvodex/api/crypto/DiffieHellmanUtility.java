/*
 * Does Diffie-Hellman key agreement over the fixed modulus ACTTIVATION_DH_PRIME with generator 2,
 * and wraps the standard JCA DH services. A caller draws a private exponent with
 * generateDhPrivateKey and sends generateDhPublicKey of it. It then passes the peer's public value
 * and its own exponent to generateDhSecretKey, which hashes the shared value into a 16-byte AES
 * key. verifyMessageSignature uses that key to open a server message and check the RSA signature
 * inside it over both public values. The remaining methods build key pairs, key specs, key
 * agreements and digests, using the named provider or the default one when the name is null or
 * empty.
 */
package eu.syvodex.api.crypto;

import android.util.Base64;

import com.google.common.base.Strings;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DiffieHellmanUtility {
    private static final String DH_ALGORITHM_STRING = "DH";
    private static final String CHARSET_ENCODING = "UTF-8";
    /**
     * Bit length of the random private exponent, not of the modulus; generateDhPrivateKey returns
     * a value from 0 to 2^256 - 1.
     */
    public static final int ACTIVATION_DH_BITS = 256;

    /**
     * Modulus for every modPow in this class; both peers must use this same value or their shared
     * keys will differ.
     */
    public static final BigInteger ACTTIVATION_DH_PRIME =
            new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
                            "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374F" +
                            "E1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE38" +
                            "6BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48" +
                            "361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED52907" +
                            "7096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C18" +
                            "0E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA95" +
                            "6AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA" +
                            "64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D7" +
                            "1E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A6452" +
                            "1F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB" +
                            "5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
                    16);

    public static final BigInteger ACTIVATION_DH_G = new BigInteger("2");

    private DiffieHellmanUtility() {
        // utility class;
    }

    public static BigInteger generateDhPrivateKey(final SecureRandom sRand) {
        // Uniform over the range set by ACTIVATION_DH_BITS, so the result can have fewer than 256
        // significant bits and can even be zero.
        return new BigInteger(ACTIVATION_DH_BITS, sRand);
    }

    public static BigInteger generateDhPublicKey(final BigInteger dh_private_key) {
        // Computes g^x mod p; for example a private key of 10 gives 2^10 = 1024, which is already
        // below p and is returned as is.
        return ACTIVATION_DH_G.modPow(dh_private_key, ACTTIVATION_DH_PRIME);
    }

    /**
     * Each side raises the other's public value to its own private exponent, so both reach the
     * same g^(ab) mod p. That shared value is hashed as its decimal string, not its raw bytes: a
     * shared value of 255 is hashed as the UTF-8 text "255".
     */
    public static SecretKeySpec generateDhSecretKey(
            final BigInteger dh_public_key, final BigInteger dh_private_key) throws NoSuchAlgorithmException {
        // calculate shared key
        final String sharedSecretString = dh_public_key.modPow(dh_private_key, ACTTIVATION_DH_PRIME).toString();

        // get MD5 digest from shared key
        final MessageDigest MD5Hash = MessageDigest.getInstance("MD5");
        // MD5 yields 16 bytes, so the returned key is a 128-bit AES key; the peer must hash the
        // identical decimal text to arrive at the same key.
        final byte[] tempShared = MD5Hash.digest(sharedSecretString.getBytes(Charset.forName(CHARSET_ENCODING)));

        // generate AES secret key
        return new SecretKeySpec(tempShared, "AES");
    }

    /**
     * Verifies message signature received from server against local DH keys
     * @param message message as byte array containing additional 16 bytes for IV, then message; message is encrypted
     *                with the DH shared secret key
     * @param remoteDhPublicKey public DH key received from the server and used for shared secret generation
     * @param localDhPrivateKey local DH private key, do not use server key here
     * @param localDhPublicKey local DH public key
     * @param rsaKeyPEM server's RSA public key in PEM format
     * @return true if verification is successful, false otherwise.
     */
    public static boolean verifyMessageSignature(final String message, final BigInteger remoteDhPublicKey,
            final BigInteger localDhPrivateKey, final BigInteger localDhPublicKey,
            final String rsaKeyPEM) throws GeneralSecurityException {
        // decode received message
        final byte[] decodedMessage = Base64.decode(message, Base64.NO_PADDING | Base64.NO_WRAP);

        // initialize receiving buffer
        final byte[] initVector = Arrays.copyOf(decodedMessage, 16);
        // The decoded bytes hold a 16-byte IV followed by the ciphertext; input shorter than 16
        // bytes makes copyOfRange throw IllegalArgumentException.
        final byte[] requestMessageRaw = Arrays.copyOfRange(decodedMessage, 16, decodedMessage.length);

        // initialize AES
        final SecretKeySpec sharedDHKey = generateDhSecretKey(remoteDhPublicKey,
                localDhPrivateKey);
        final Cipher cipherInstance = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A wrong key, wrong IV or damaged ciphertext usually surfaces as a BadPaddingException
        // from doFinal, which propagates as a GeneralSecurityException instead of a false return.
        cipherInstance.init(Cipher.DECRYPT_MODE, sharedDHKey, new IvParameterSpec(initVector));

        // decrypt message
        final byte[] responseMessage = cipherInstance.doFinal(requestMessageRaw);

        // verify signature using local public DH key and remote public DH key
        final PublicKey serverPublicKey = CommonCryptoUtils.decodePublicPem(rsaKeyPEM);
        final Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(serverPublicKey);
        // Remote value first, then local, each in decimal; the signer must concatenate in this
        // same order from its side, as RSAUtility does with local then server.
        final String verificationData = remoteDhPublicKey.toString() + localDhPublicKey.toString();
        signature.update(verificationData.getBytes(Charset.forName(CHARSET_ENCODING)));
        // The decrypted plaintext is the RSA signature itself; verify returns false when it does
        // not match the concatenated public values.
        return signature.verify(responseMessage);
    }
    
    /**
     * The key spec exposes the public value y together with p and g as BigIntegers.
     */
    public static DHPublicKeySpec getPublicKeySpec(KeyPair keyPair) throws GeneralSecurityException {
        KeyFactory keyFactory = KeyFactory.getInstance("DiffieHellman");
        return keyFactory.getKeySpec(keyPair.getPublic(), DHPublicKeySpec.class);
    }

    /**
     * Same conversion for the private exponent x.
     */
    public static DHPrivateKeySpec getPrivateKeySpec(KeyPair keyPair) throws GeneralSecurityException {
        KeyFactory keyFactory = KeyFactory.getInstance("DiffieHellman");
        return keyFactory.getKeySpec(keyPair.getPrivate(), DHPrivateKeySpec.class);
    }

    public static KeyAgreement getDiffieHellmanKeyAgreement(String provider) throws GeneralSecurityException {
        // A null or empty provider selects the first installed provider supporting DH; a named
        // provider that is not installed throws NoSuchProviderException.
        if (Strings.isNullOrEmpty(provider)) {
            return KeyAgreement.getInstance(DH_ALGORITHM_STRING);
        }
        return KeyAgreement.getInstance(DH_ALGORITHM_STRING, provider);
    }

    public static MessageDigest getMD5MessageDigest(String provider) throws GeneralSecurityException {
        if (Strings.isNullOrEmpty(provider)) {
            return MessageDigest.getInstance("MD5");
        }
        return MessageDigest.getInstance("MD5", provider);
    }

    public static KeyPair generateDiffieHellmanKeypair(final DHParameterSpec dhSpec, final String provider,
            final SecureRandom random) throws GeneralSecurityException {
        KeyPairGenerator keyPairGenerator;

        if (Strings.isNullOrEmpty(provider)) {
            keyPairGenerator = KeyPairGenerator.getInstance(DH_ALGORITHM_STRING);
        } else {
            keyPairGenerator = KeyPairGenerator.getInstance(DH_ALGORITHM_STRING, provider);
        }

        // The generator must be initialized with the parameters before generateKeyPair; an
        // unsupported spec throws InvalidAlgorithmParameterException.
        keyPairGenerator.initialize(dhSpec, random);
        return keyPairGenerator.generateKeyPair();
    }

    public static KeyPair generateDiffieHellmanKeypair(final BigInteger prime, final BigInteger generator,
            final String providerName, final SecureRandom random) throws GeneralSecurityException {
        // The spec carries no private-value length, so the provider decides the exponent size,
        // unlike generateDhPrivateKey.
        final DHParameterSpec dhSpec = new DHParameterSpec(prime, generator);
        return generateDiffieHellmanKeypair(dhSpec, providerName, random);
    }
}
