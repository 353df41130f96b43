/*
 * Stand-in for the Flutter embedding's method channel. It carries calls both ways in this process:
 * to the app's handler, and to the Dart side's end, which the host attaches. A handler's exception
 * is answered as an error with its message.
 */
package messaging;

import method.MethodCall;
import method.MethodResult;

public final class MethodChannel {
    public interface Handler {
        void onMethodCall(MethodCall call, MethodResult result) throws Exception;
    }

    private final Handler handler;
    private Handler dartSide;

    public MethodChannel(Handler handler) {
        this.handler = handler;
    }

    public void attachDartSide(Handler dartSide) {
        this.dartSide = dartSide;
    }

    /** A call from the app to the Dart side. */
    public void invokeMethod(String method, Object arguments, MethodResult result) {
        deliver(dartSide, new MethodCall(method, arguments), result);
    }

    /** A call from the Dart side to the app. */
    public void invokeFromDart(String method, Object arguments, MethodResult result) {
        deliver(handler, new MethodCall(method, arguments), result);
    }

    private static void deliver(Handler target, MethodCall call, MethodResult result) {
        if (target == null) {
            result.notImplemented();
            return;
        }
        try {
            target.onMethodCall(call, result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }
}
