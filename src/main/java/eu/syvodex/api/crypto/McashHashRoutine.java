/*
 * Computes the SRP-6 scrambler u as the hash of A followed by B, both as unsigned minimal bytes,
 * read back as a non-negative integer.
 */
package eu.syvodex.api.crypto;

import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.URoutine;
import com.nimbusds.srp6.URoutineContext;

import java.math.BigInteger;
import java.security.MessageDigest;

public class McashHashRoutine implements URoutine {

	@Override
	public BigInteger computeU(SRP6CryptoParams cryptoParams, URoutineContext ctx) {
		final MessageDigest messageDig = cryptoParams.getMessageDigestInstance();

		messageDig.reset();
		messageDig.update(SRPUtils.int2bytes(ctx.A));
		messageDig.update(SRPUtils.int2bytes(ctx.B));
		
		return SRPUtils.bytes2int(messageDig.digest());
	}
}
