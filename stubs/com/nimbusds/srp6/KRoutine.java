// Stand-in for srp6a's identification-flow API, which the served srp6a 2.1.0 lacks: the SRP-6a
// multiplier k as a pluggable routine.
package com.nimbusds.srp6;

import java.math.BigInteger;
import java.security.MessageDigest;

public interface KRoutine {

    BigInteger computeK(MessageDigest hashFunction, BigInteger N, BigInteger g);
}
