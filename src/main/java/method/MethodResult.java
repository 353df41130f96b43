package method;

import functions.Reply;

/**
 * An answer to one method call. Made with (authorized, result), it takes the Dart side's answer to
 * "authorize": true runs authorized, any other value answers result false, and an error or
 * notImplemented is passed on to result.
 */
public class MethodResult {
    private final Reply authorized;
    private final MethodResult result;

    public MethodResult(Reply authorized, MethodResult result) {
        this.authorized = authorized;
        this.result = result;
    }

    protected MethodResult() {
        this(null, null);
    }

    public void success(Object value) {
        if (!Boolean.TRUE.equals(value)) {
            result.success(false);
            return;
        }
        try {
            authorized.invoke();
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }

    public void error(String code, String message, Object details) {
        result.error(code, message, details);
    }

    public void notImplemented() {
        result.notImplemented();
    }
}
