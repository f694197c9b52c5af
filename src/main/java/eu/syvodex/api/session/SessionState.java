/*
 * Session stages, each stored as a fixed int that can be converted back.
 */
package eu.syvodex.api.session;

/**
 * The state of the user session.
 */
public enum SessionState {
    UNKNOWN(0),
    ACTIVATION_SESSION(1),
    REGISTER_MSISDN(2),
    VERIFY_MSISDN(3),
    REGISTER_NEW(4),
    VERIFY_EXISTING(5),
    NEED_LOGIN(6),
    LOGIN_SUCCESSFUL(7);

    private int value;

    SessionState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over the values, so an int that matches no state, such as 99, yields UNKNOWN.
     */
    public static SessionState fromValue(int v) {
        for (SessionState s: values()) {
            if (s.getValue() == v) {
                return s;
            }
        }
        return UNKNOWN;
    }
}
