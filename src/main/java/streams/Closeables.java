package streams;

import java.io.Closeable;

public final class Closeables {
    private Closeables() {
    }

    /** Closes after a failure; a second failure from close() is kept as suppressed by the first. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
