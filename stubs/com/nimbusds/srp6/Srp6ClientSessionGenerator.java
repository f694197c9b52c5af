// Stand-in for srp6a's identification-flow API, which the served srp6a 2.1.0 lacks: makes a client
// session of the given class for a flow.
package com.nimbusds.srp6;

public class Srp6ClientSessionGenerator {

    public static <T extends SRP6ClientSession> T getSrp6ClientSession(SRP6FlowSession.Flow flow, Class<T> sessionClass) {
        try {
            return sessionClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create a " + flow + " session of " + sessionClass, e);
        }
    }
}
