// Stand-in for srp6a's identification-flow API, which the served srp6a 2.1.0 lacks: the flow a
// client session follows.
package com.nimbusds.srp6;

public class SRP6FlowSession {

    /**
     * IDENTIFICATION: the client sends A first, before the server's salt and B arrive.
     */
    public enum Flow {
        IDENTIFICATION
    }
}
