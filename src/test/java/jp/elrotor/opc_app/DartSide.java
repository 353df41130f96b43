/*
 * Command-line driver that runs MainActivity under Robolectric, plays both the Dart side of its
 * reference channel and the document picker, and prints each call with the answer it had by then.
 * It uploads a file in 1024-byte appends and finishes it. It then exports the file to the chosen
 * path or cancels the picker, opens it in a viewer and removes it. Every call from the app to the
 * Dart side is answered with the authorize flag.
 */
package jp.elrotor.opc_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import method.MethodResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start example: plays the host (Robolectric builds MainActivity; this class is the Dart side of
 * its reference channel and answers the document picker) and prints every call with its answer:
 * mvn -q test -Dtest=DartSide -Dreference=FILE -DmimeType=TYPE [-DexportTo=FILE] [-Dauthorize=false]
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    /** The app's answer to one call from the Dart side. */
    public static final class Answer extends MethodResult {
        /**
         * Null until the app answers, which toString reports as no answer yet; an export stays
         * unanswered while its picker is open.
         */
        public String kind;
        public Object value;

        @Override
        public void success(Object value) {
            kind = "success";
            this.value = value;
        }

        @Override
        public void error(String code, String message, Object details) {
            kind = "error";
            value = message;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            return kind == null ? "(no answer yet)" : value == null ? kind : kind + ": " + value;
        }
    }

    /** Sends method with the named arguments to the app; prints the call and its answer so far. */
    static Answer call(MainActivity activity, String method, Object... namesAndValues) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        // Arguments come as name, value pairs, so an odd count fails on the missing last value;
        // LinkedHashMap keeps them in call order for printing.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        Answer answer = new Answer();
        activity.referenceChannel.invokeFromDart(method, arguments, answer);
        // Runs after the call, so the app still received the real arrays; only the printout shows
        // each byte array as its length.
        arguments.replaceAll((name, value) -> value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
        System.out.println(method + " " + arguments + " -> " + answer);
        return answer;
    }

    @Test
    public void start() throws Exception {
        File reference = new File(System.getProperty("reference"));
        String mimeType = System.getProperty("mimeType");
        String exportTo = System.getProperty("exportTo");
        // Any value but the literal false, including an absent property, authorizes.
        boolean authorize = !"false".equals(System.getProperty("authorize"));
        byte[] bytes = Files.readAllBytes(reference.toPath());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity host = shadowOf(activity);
        activity.referenceChannel.attachDartSide((call, result) -> {
            System.out.println("  app asks " + call.method + " " + call.entries + " -> " + authorize);
            result.success(authorize);
        });

        Answer begin = call(activity, "begin", "fileName", reference.getName(), "totalBytes", bytes.length);
        // A refused begin, such as one with a size outside the allowed range, leaves no handle to
        // go on with.
        if (!"success".equals(begin.kind)) {
            return;
        }
        String handle = (String) begin.value;
        // Chunks are at most 1024 bytes: a 2500-byte file goes as 1024, 1024 and 452.
        for (int at = 0; at < bytes.length; at += 1024) {
            call(activity, "append", "handle", handle, "bytes", Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 1024)));
        }
        call(activity, "finish", "handle", handle, "totalBytes", bytes.length);
        File completed = activity.resolveFile(handle, false);
        System.out.println("completed download: " + completed + " (" + completed.length() + " bytes)");

        Answer export = call(activity, "export", "handle", handle, "fileName", reference.getName(), "mimeType", mimeType);
        ShadowActivity.IntentForResult picker = host.getNextStartedActivityForResult();
        if (picker != null) {
            System.out.println("  document picker " + picker.intent + " chooses " + exportTo);
            // A missing exportTo property is played as a cancelled picker with no data Intent.
            Intent chosen = exportTo == null ? null : new Intent().setData(Uri.fromFile(new File(exportTo)));
            host.receiveResult(picker.intent, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen);
            System.out.println("export answered -> " + export);
        }

        call(activity, "open", "handle", handle, "mimeType", mimeType);
        Intent viewer = host.getNextStartedActivity();
        // The viewer is printed only when one was started, since a refused open starts none.
        if (viewer != null) {
            System.out.println("  viewer started: " + viewer + " on " + viewer.getData());
        }

        call(activity, "remove", "handle", handle);
        // Shows whether remove deleted the completed file.
        System.out.println("completed download still there: " + completed.exists());
    }
}
