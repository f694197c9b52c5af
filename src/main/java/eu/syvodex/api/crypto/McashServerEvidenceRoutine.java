/*
 * Computes the SRP-6 server evidence M2 as H(A, M1, H(S)), with numbers hashed as
 * SRPUtils.int2bytes output and the digest read as a non-negative integer.
 */
package eu.syvodex.api.crypto;

import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6ServerEvidenceContext;
import com.nimbusds.srp6.ServerEvidenceRoutine;

import java.math.BigInteger;
import java.security.MessageDigest;

public class McashServerEvidenceRoutine implements ServerEvidenceRoutine{

	@Override
	public BigInteger computeServerEvidence(SRP6CryptoParams cryptoParams, SRP6ServerEvidenceContext ctx) {
        final MessageDigest messageDig = cryptoParams.getMessageDigestInstance();

        messageDig.reset();
        // S is hashed on its own first; the reset that follows clears the instance before the
        // outer hash.
        final byte[] sHash = messageDig.digest(SRPUtils.int2bytes(ctx.S));
        messageDig.reset();
        messageDig.update(SRPUtils.int2bytes(ctx.A));
        messageDig.update(SRPUtils.int2bytes(ctx.M1));
        messageDig.update(sHash);
        return SRPUtils.bytes2int(messageDig.digest());
    }

}
