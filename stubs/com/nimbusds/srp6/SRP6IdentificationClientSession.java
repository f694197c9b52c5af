// Stand-in for srp6a's identification-flow API, which the served srp6a 2.1.0 lacks: an SRP-6a
// client session that sends A before the server's salt and B arrive, built on srp6a's own
// session fields and routines.
package com.nimbusds.srp6;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class SRP6IdentificationClientSession extends SRP6ClientSession {

    private String password;
    private BigInteger a;
    private KRoutine sessionMultiplierRoutine;

    public void setSessionMultiplierRoutine(KRoutine routine) {
        sessionMultiplierRoutine = routine;
    }

    /**
     * Keeps the parameters, user and password, picks the private a and returns A = g^a mod N.
     */
    public BigInteger step1(SRP6CryptoParams config, String userID, String password) {
        this.config = config;
        this.userID = userID;
        this.password = password;
        a = srp6Routines.generatePrivateValue(config.N, random);
        A = srp6Routines.computePublicClientValue(config.N, config.g, a);
        updateLastActivityTime();
        return A;
    }

    /**
     * Takes the server's salt s and B and returns A with the client evidence M1.
     */
    public SRP6ClientCredentials step2(BigInteger s, BigInteger B) throws SRP6Exception {
        if (!srp6Routines.isValidPublicValue(config.N, B)) {
            throw new SRP6Exception("Bad server public value 'B'", SRP6Exception.CauseType.BAD_PUBLIC_VALUE);
        }
        this.s = s;
        this.B = B;
        final MessageDigest digest = config.getMessageDigestInstance();
        final BigInteger x = getXRoutine().computeX(digest, BigIntegerUtils.bigIntegerToBytes(s),
                userID.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
        digest.reset();
        k = sessionMultiplierRoutine != null ? sessionMultiplierRoutine.computeK(digest, config.N, config.g)
                : srp6Routines.computeK(digest, config.N, config.g);
        u = hashedKeysRoutine.computeU(config, new URoutineContext(A, B));
        S = srp6Routines.computeSessionKey(config.N, config.g, k, x, u, a, B);
        M1 = clientEvidenceRoutine.computeClientEvidence(config, new SRP6ClientEvidenceContext(userID, s, A, B, S));
        updateLastActivityTime();
        return new SRP6ClientCredentials(A, M1);
    }

    /**
     * Checks the server evidence M2 against the one computed here.
     */
    @Override
    public void step3(BigInteger M2) throws SRP6Exception {
        final BigInteger expected = serverEvidenceRoutine.computeServerEvidence(config,
                new SRP6ServerEvidenceContext(A, M1, S));
        if (!expected.equals(M2)) {
            throw new SRP6Exception("Bad server credentials", SRP6Exception.CauseType.BAD_CREDENTIALS);
        }
        this.M2 = M2;
    }
}
