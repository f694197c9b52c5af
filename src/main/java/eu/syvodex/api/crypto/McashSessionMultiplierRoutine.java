/*
 * Computes the SRP-6 multiplier k as H(N, g), converting numbers with the library's
 * BigIntegerUtils rather than SRPUtils.
 */
package eu.syvodex.api.crypto;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.KRoutine;

import java.math.BigInteger;
import java.security.MessageDigest;

public class McashSessionMultiplierRoutine implements KRoutine {

    @Override
    public BigInteger computeK(
            final MessageDigest hashFunction,
            final BigInteger N,
            final BigInteger g)
            {
        // Reset discards any input left in the digest passed in by the caller.
        hashFunction.reset();

        hashFunction.update(BigIntegerUtils.bigIntegerToBytes(N));

        hashFunction.update(BigIntegerUtils.bigIntegerToBytes(g));

        return BigIntegerUtils.bigIntegerFromBytes(hashFunction.digest());
            }

}
