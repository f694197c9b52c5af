/*
 * Computes the SRP-6 client evidence M1 as H(H(N) xor H(g), H(userID), s, A, B, H(S)). Each number
 * is hashed as the unsigned minimal bytes from SRPUtils.int2bytes, and the final digest is read
 * back as a non-negative integer.
 */
package eu.syvodex.api.crypto;

import com.nimbusds.srp6.ClientEvidenceRoutine;
import com.nimbusds.srp6.SRP6ClientEvidenceContext;
import com.nimbusds.srp6.SRP6CryptoParams;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class McashClientEvidenceRoutine implements ClientEvidenceRoutine {

	@Override
	public BigInteger computeClientEvidence(SRP6CryptoParams cryptoParams, SRP6ClientEvidenceContext ctx) {
		final MessageDigest messageDig = cryptoParams.getMessageDigestInstance();

		messageDig.reset();
		byte[] sHash = messageDig.digest(SRPUtils.int2bytes(ctx.S));

		messageDig.reset();
		final byte[] nHash = messageDig.digest(SRPUtils.int2bytes(cryptoParams.N));
		// digest resets the instance after finishing, so gHash covers g alone and not N and g
		// together.
		final byte[] gHash = messageDig.digest(SRPUtils.int2bytes(cryptoParams.g));

		// XOR of the two hashes taken as unsigned numbers, e.g. 0x0F xor 0x05 = 0x0A; any leading
		// zero byte of the result is dropped again by int2bytes.
		BigInteger hashResult = SRPUtils.bytes2int(nHash).xor(SRPUtils.bytes2int(gHash));
		messageDig.reset();
		final byte[] idHash = messageDig.digest(ctx.userID.getBytes(Charset.forName("UTF-8")));

		messageDig.reset();
		messageDig.update(SRPUtils.int2bytes(hashResult));
		messageDig.update(idHash);
		messageDig.update(SRPUtils.int2bytes(ctx.s));
		messageDig.update(SRPUtils.int2bytes(ctx.A));
		messageDig.update(SRPUtils.int2bytes(ctx.B));
		messageDig.update(sHash);
		return SRPUtils.bytes2int(messageDig.digest());
	}

}
