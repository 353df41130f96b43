/*
 * Robolectric tests of MainActivity's reference channel, driven through DartSide.call with a
 * scripted Dart side that records each authorize argument and answers with authorizeAnswer. They
 * cover the upload steps begin, append, finish and remove, and the checks on sizes, names and
 * handles. They also cover export through the document picker, open through the viewer and
 * ReferenceProvider, and cleanup on destroy.
 */
package jp.elrotor.opc_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.elrotor.opc_app.DartSide.Answer;

import method.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import reference.OpenFile;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final byte[] BYTES = {1, 2, 3, 4, 5};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowActivity host;
    /**
     * Arguments of each call the app made to the Dart side, in order; an export passes the handle.
     */
    private final List<Object> asked = new ArrayList<>();
    /** The Dart side's answer to "authorize"; an exception is thrown instead. */
    private Object authorizeAnswer = true;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        host = shadowOf(activity);
        activity.referenceChannel.attachDartSide((call, result) -> {
            asked.add(call.entries);
            if (authorizeAnswer instanceof Exception) {
                throw (Exception) authorizeAnswer;
            }
            result.success(authorizeAnswer);
        });
    }

    private Answer send(String method, Object... namesAndValues) {
        return DartSide.call(activity, method, namesAndValues);
    }

    private static void assertAnswer(String kind, Object value, Answer answer) {
        assertEquals(kind, answer.kind);
        assertEquals(value, answer.value);
    }

    /**
     * Files live under filesDir/reference_downloads, the directory ReferenceProvider serves from;
     * a pending upload adds .part to its handle.
     */
    private File file(String name) {
        return new File(activity.getFilesDir(), "reference_downloads/" + name);
    }

    private String begin(int totalBytes) {
        return (String) send("begin", "fileName", "doc.pdf", "totalBytes", totalBytes).value;
    }

    /**
     * A complete five-byte upload in a single append; returns the handle of the finished file.
     */
    private String upload() {
        String handle = begin(BYTES.length);
        send("append", "handle", handle, "bytes", BYTES);
        send("finish", "handle", handle, "totalBytes", BYTES.length);
        return handle;
    }

    private Answer export(String handle) {
        // The colon in a:b.pdf lets tests see the picker title sanitized to a_b.pdf.
        return send("export", "handle", handle, "fileName", "a:b.pdf", "mimeType", "application/pdf");
    }

    @Test
    public void beginCreatesEmptyPendingFileUnderNewHandle() {
        // Each of <, > and ? becomes an underscore, giving a_b__.pdf after a 36-character prefix;
        // totalBytes given as a Long is accepted too.
        String handle = (String) send("begin", "fileName", "a<b>?.pdf", "totalBytes", 3L).value;
        assertTrue(handle, handle.matches("[a-f0-9-]{36}_a_b__\\.pdf"));
        assertEquals(0, file(handle + ".part").length());
        assertTrue(file(handle + ".part").isFile());
    }

    @Test
    public void appendAddsBytesToPendingFile() throws Exception {
        String handle = begin(4);
        // append answers success with no value, and a second append writes after the first.
        assertAnswer("success", null, send("append", "handle", handle, "bytes", new byte[] {1, 2}));
        send("append", "handle", handle, "bytes", new byte[] {3, 4});
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(file(handle + ".part").toPath()));
    }

    @Test
    public void finishTurnsPendingFileIntoCompletedOne() throws Exception {
        String handle = upload();
        // After finish, the .part file is gone and the file named by the bare handle holds the
        // uploaded bytes.
        assertFalse(file(handle + ".part").exists());
        assertArrayEquals(BYTES, Files.readAllBytes(file(handle).toPath()));
    }

    @Test
    public void removeDeletesBothFilesAndForgetsHandle() {
        String pending = begin(4);
        String completed = upload();
        assertAnswer("success", null, send("remove", "handle", pending));
        send("remove", "handle", completed);
        assertFalse(file(pending + ".part").exists() || file(completed).exists());
        // A removed handle is no longer known, so appending to it fails.
        assertEquals("error", send("append", "handle", pending, "bytes", BYTES).kind);
    }

    @Test
    public void exportCopiesToChosenUriAfterTwoAuthorizations() throws Exception {
        String handle = upload();
        Answer answer = export(handle);
        ShadowActivity.IntentForResult picker = host.getNextStartedActivityForResult();
        assertEquals(7401, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        assertEquals("a_b.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Authorization only opened the picker; the export stays unanswered until the picker
        // returns.
        assertNull(answer.kind);

        File target = new File(activity.getCacheDir(), "export.pdf");
        host.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertAnswer("success", true, answer);
        assertArrayEquals(BYTES, Files.readAllBytes(target.toPath()));
        // authorize was asked twice, both times with the handle: once before the picker opened and
        // once before the copy.
        assertEquals(List.of(handle, handle), asked);
    }

    @Test
    public void openStartsViewerOnProviderUri() throws Exception {
        assertAnswer("success", true, send("open", "handle", upload(), "mimeType", "application/pdf"));
        Intent viewer = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // Flags must be exactly the read grant, with nothing else set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags());
        // Reading the content Uri goes through ReferenceProvider.openFile, so this checks that the
        // provider finds the completed file by its name.
        try (InputStream in = activity.getContentResolver().openInputStream(viewer.getData())) {
            assertArrayEquals(BYTES, in.readAllBytes());
        }
    }

    @Test
    public void otherCallsAreNotImplemented() {
        assertEquals("notImplemented", send("rename").kind);
        Answer answer = new Answer();
        // A null method name with no arguments is also answered notImplemented rather than
        // failing.
        activity.referenceChannel.invokeFromDart(null, null, answer);
        assertEquals("notImplemented", answer.kind);
    }

    @Test
    public void destroyAnswersOpenPickerFalseAndClosesReferenceFiles() throws Exception {
        Answer answer = export(upload());
        File open = new File(activity.getCacheDir(), "open.tmp");
        FileOutputStream out = new FileOutputStream(open);
        LinkedHashMap<String, OpenFile> entries = new LinkedHashMap<>();
        entries.put("open", new OpenFile(open, new PrintStream(out)));
        // Replaces the activity's open-file table with one entry whose stream is still open, so
        // the test can see destroy close and delete it.
        activity.referenceFiles = new MethodCall(null, entries);

        controller.destroy();
        // Destroying the activity while the picker is open answers that export false.
        assertAnswer("success", false, answer);
        // The file is deleted and the underlying channel is closed, so the PrintStream was closed;
        // the map itself is emptied.
        assertFalse(open.exists() || out.getChannel().isOpen());
        assertTrue(entries.isEmpty());
    }

    @Test
    public void beginRefusesBadSizesAndNames() {
        // Allowed sizes run from 1 to 100,000,000 bytes: 0 and one past the top are refused, and
        // the top itself is accepted.
        assertAnswer("error", "Invalid reference size", send("begin", "fileName", "a", "totalBytes", 0));
        assertAnswer("error", "Invalid reference size", send("begin", "fileName", "a", "totalBytes", 100_000_001));
        assertEquals("success", send("begin", "fileName", "a", "totalBytes", 100_000_000).kind);
        // Empty, parent-directory, slash-containing and multi-line names are all refused.
        for (String name : new String[] {"", "..", "a/b", "a\nb"}) {
            assertAnswer("error", "Invalid filename", send("begin", "fileName", name, "totalBytes", 1));
        }
        String handle = (String) send("begin", "fileName", "x".repeat(200), "totalBytes", 1).value;
        // A 200-character name is cut to its first 160 characters in the handle.
        assertTrue(handle.endsWith("_" + "x".repeat(160)));
    }

    @Test
    public void appendAndFinishRefuseSizesThatDisagree() {
        String handle = begin(3);
        // Four bytes would exceed the three declared by begin, so the append is refused.
        assertAnswer("error", "Unexpected byte count", send("append", "handle", handle, "bytes", new byte[4]));
        send("append", "handle", handle, "bytes", new byte[2]);
        // Only two of three bytes arrived, so finish fails; passing 2 as totalBytes also fails
        // because it disagrees with the 3 given to begin.
        assertAnswer("error", "Incomplete reference file", send("finish", "handle", handle, "totalBytes", 3));
        assertAnswer("error", "Incomplete reference file", send("finish", "handle", handle, "totalBytes", 2));
        assertTrue(file(handle + ".part").exists());
    }

    @Test
    public void malformedHandlesAreRefused() {
        String uuid = "0123456789abcdef0123456789abcdef0123";
        // Refused are a name with no id prefix, an id followed by a name containing a slash, and a
        // handle that names the .part file.
        for (String handle : new String[] {"doc.pdf", uuid + "_a/b", uuid + "_doc.pdf.part"}) {
            assertAnswer("error", "Invalid file handle", send("remove", "handle", handle));
        }
    }

    @Test
    public void exportAndOpenAnswerFalseUnlessAuthorized() {
        String handle = upload();
        authorizeAnswer = false;
        assertAnswer("success", false, export(handle));
        assertAnswer("success", false, send("open", "handle", handle, "mimeType", "application/pdf"));
        assertNull(host.getNextStartedActivity());
        authorizeAnswer = new IllegalStateException("Dart side failed");
        // An exception thrown by the Dart side's handler becomes an error answer carrying its
        // message.
        assertAnswer("error", "Dart side failed", export(handle));
    }

    @Test
    public void exportAnswersFalseWhenPickerCancelledAndAllowsOnePickerAtATime() {
        String handle = upload();
        Answer cancelled = export(handle);
        // Only one picker may be open at a time, so a second export is refused while the first
        // waits.
        assertAnswer("error", "An export chooser is already open", export(handle));
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertAnswer("success", false, cancelled);

        Answer withoutUri = export(handle);
        // RESULT_OK with an Intent carrying no data Uri is treated like a cancel and answered
        // false.
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertAnswer("success", false, withoutUri);
    }
}
