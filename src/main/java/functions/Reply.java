package functions;

/** What runs once the Dart side has authorized it. */
public interface Reply {
    void invoke() throws Exception;
}
