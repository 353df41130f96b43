/*
 * Stand-in for the Flutter embedding's method call: a method name and its arguments.
 */
package method;

import java.util.Map;

public final class MethodCall {
    public final String method;
    /** The arguments: a map of named values, or a single value. */
    public final Object entries;

    public MethodCall(String method, Object entries) {
        this.method = method;
        this.entries = entries;
    }

    public Object getArgument(String key) {
        return entries == null ? null : ((Map<?, ?>) entries).get(key);
    }
}
