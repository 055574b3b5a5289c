package teamforge.standin;

/**
 * A fault the stand-in reports to the client, with the fault code and reason the TeamForge SOAP
 * service would give. The SDK proxy turns it back into an AxisFault (a LoginFault when login is
 * set).
 */
class Fault extends RuntimeException {

    static final String NO_SUCH_OBJECT = "NoSuchObjectFault";
    static final String INVALID_SESSION = "InvalidSessionFault";
    static final String LOGIN_FAILED = "Error logging in.  Please verify the username and password.";

    private static final long serialVersionUID = 1L;

    final String code;
    final boolean login;

    Fault(String code, String reason) {
        this(code, reason, false);
    }

    Fault(String code, String reason, boolean login) {
        super(reason);
        this.code = code;
        this.login = login;
    }

    static Fault noSuchObject(String kind, String id) {
        return new Fault(NO_SUCH_OBJECT, "No such " + kind + ": " + id);
    }

    static Fault loginFailed() {
        return new Fault("LoginFault", LOGIN_FAILED, true);
    }
}
