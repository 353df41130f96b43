/*
 * Runs a method-channel handler that stores uploaded reference files in a "reference_downloads"
 * folder under the app's files directory and exports or opens them. Uploads go begin, then any
 * number of append calls, then finish: begin creates an empty ".part" file under a random handle
 * and records its declared size in handleSizes, append grows that file without passing the size,
 * and finish checks the length, syncs and renames it to its final name. Export and open first send
 * an "authorize" call back over the channel for the handle, passing an object that continues the
 * work. The export chooser's outcome returns through onActivityResult via pendingChooser, and
 * onDestroy closes and deletes any open file entries and answers a waiting chooser with false.
 */
package jp.elrotor.opc_app;

import messaging.MethodChannel;

import method.MethodCall;
import method.MethodResult;

import reference.AuthorizedAction;
import reference.ExportHandler;
import reference.OpenFile;

import chooser.PendingChooser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import functions.Reply;

import internal.Intrinsics;

import collections.CollectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import streams.Closeables;

import text.Strings;

import activity.BaseActivity;

public final class MainActivity extends BaseActivity {
    public static final int ZERO_VALUE = 0;
    public MethodCall referenceFiles;
    public MethodChannel referenceChannel;
    public PendingChooser pendingChooser;
    /**
     * Declared total byte count of each upload still in progress, keyed by handle; begin adds an
     * entry, and finish or remove drops it.
     */
    public final LinkedHashMap handleSizes = new LinkedHashMap();
    /**
     * Matched in onActivityResult so only the export chooser's result is handled here.
     */
    public final int requestCode = 7401;

    public MainActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every incoming call is routed to handleMethodCall; requestAuthorization depends on this
        // channel and throws if it is called before onCreate has set it.
        referenceChannel = new MethodChannel(this::handleMethodCall);
    }

    /**
     * Sends "authorize" with the handle over the channel, wrapping the caller's result together
     * with the reply to run once authorization is granted.
     */
    public final void requestAuthorization(String handle, MethodResult result, Reply authorized) {
        MethodChannel channel = referenceChannel;
        if (channel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("referenceChannel");
        }
        channel.invokeMethod("authorize", handle, new MethodResult(authorized, result));
    }

    // Maps a handle to a file inside reference_downloads; pending downloads carry a ".part" suffix.
    public final File resolveFile(String handle, boolean pending) {
        try {
            // The handle must begin with 36 characters of lowercase hex digits and dashes (the
            // length of a UUID string), then an underscore and at least one more character, e.g.
            // "<uuid>_notes.pdf" as built by begin.
            if (!Pattern.compile("^[a-f0-9-]{36}_.+").matcher(handle).matches()) {
                throw new IllegalArgumentException("Invalid file handle");
            }
            // Separators and control characters are refused so the handle stays a single path
            // segment.
            for (int i = 0; i < handle.length(); i++) {
                char c = handle.charAt(i);
                if (c == '/' || c == '\\' || c < ' ') {
                    throw new IllegalArgumentException("Invalid file handle");
                }
            }
            // Refusing ".part" keeps final and pending names apart: otherwise the final file of
            // "x.part" would be the same path as the pending file of "x".
            if (handle.endsWith(".part")) {
                throw new IllegalArgumentException("Invalid file handle");
            }
            File dir = new File(getFilesDir(), "reference_downloads");
            dir.mkdirs();
            File canonicalDir = dir.getCanonicalFile();
            File target = new File(canonicalDir, handle + (pending ? ".part" : "")).getCanonicalFile();
            // Checked after canonicalizing, so a name that resolves somewhere other than directly
            // inside the download folder is rejected.
            if (!Intrinsics.areEqual(target.getParentFile(), canonicalDir)) {
                throw new IllegalArgumentException("Invalid file path");
            }
            return target;
        } catch (IOException e) {
            // The IOException from canonicalization is rethrown unchecked, so callers need not
            // declare it.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            PendingChooser chooser = pendingChooser;
            if (chooser != null) {
                // Cleared before answering, so neither a later result nor onDestroy answers the
                // same result a second time.
                pendingChooser = null;
                Uri uri = null;
                String handle = chooser.handle;
                MethodResult methodResult = chooser.result;
                if (data != null) {
                    uri = data.getData();
                }
                // A cancel or a missing Uri answers false.
                if (resultCode == RESULT_OK && uri != null) {
                    // The chosen Uri goes to AuthorizedAction, which is passed as the reply to run
                    // after authorization; the false answer below is skipped.
                    requestAuthorization(handle, methodResult, new AuthorizedAction(this, handle, uri, methodResult, 0));
                    return;
                }
                methodResult.success(false);
            }
        }
    }

    @Override
    public final void onDestroy() {
        MethodCall session = referenceFiles;
        if (session != null) {
            synchronized (session) {
                // The keys are copied to a list first, so removing entries does not disturb
                // iteration over the live key set.
                for (String key : (List<String>) CollectionUtils.toList(((LinkedHashMap) session.entries).keySet())) {
                    OpenFile entry = (OpenFile) ((LinkedHashMap) session.entries).remove(key);
                    if (entry != null) {
                        File entryFile = entry.file;
                        try {
                            // The finally block deletes the file even when closing its stream
                            // throws.
                            entry.stream.close();
                        } finally {
                            entryFile.delete();
                        }
                    }
                }
            }
        }
        PendingChooser chooser = pendingChooser;
        if (chooser != null) {
            MethodResult result = chooser.result;
            // A chooser still waiting when the activity is destroyed is answered with false.
            if (result != null) {
                result.success(false);
            }
        }
        pendingChooser = null;
        super.onDestroy();
    }

    /**
     * A null or unknown method name answers notImplemented; a missing required argument throws
     * IllegalArgumentException.
     */
    public final void handleMethodCall(MethodCall call, MethodResult result) throws IOException {
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "export" -> {
                // Only one export chooser may await a result at a time.
                if (pendingChooser != null) {
                    throw new IllegalArgumentException("An export chooser is already open");
                }
                String handle = (String) call.getArgument("handle");
                if (handle == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                
                Object fileNameArgument = call.getArgument("fileName");
                if (fileNameArgument == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                String fileName = sanitizeFilename((String) fileNameArgument);
                Object mimeType = call.getArgument("mimeType");
                if (mimeType == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                requestAuthorization(handle, result, new ExportHandler(this, handle, result, (String) mimeType, fileName));
            }
            case "open" -> {
                String handle = (String) call.getArgument("handle");
                if (handle == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                
                Object mimeType = call.getArgument("mimeType");
                if (mimeType == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                requestAuthorization(handle, result, new AuthorizedAction(this, handle, result, (String) mimeType, 1));
            }
            case "remove" -> {
                String handle = (String) call.getArgument("handle");
                if (handle == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                
                // Both the pending and the final file are deleted, so remove works at any stage;
                // deleting a file that does not exist just returns false.
                resolveFile(handle, true).delete();
                resolveFile(handle, false).delete();
                handleSizes.remove(handle);
                result.success(null);
            }
            case "begin" -> {
                Object fileNameArgument = call.getArgument("fileName");
                if (fileNameArgument == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                String fileName = sanitizeFilename((String) fileNameArgument);
                Object totalBytesArgument = call.getArgument("totalBytes");
                if (totalBytesArgument == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                long totalBytes = ((Number) totalBytesArgument).longValue();
                // The size must be from 1 to 100,000,000 bytes inclusive, so 0 and 100000001 are
                // rejected.
                if (1 > totalBytes || totalBytes >= 100000001) {
                    throw new IllegalArgumentException("Invalid reference size");
                }
                // A random UUID prints as 36 lowercase hex digits and dashes, so this handle fits
                // the pattern that resolveFile checks.
                String handle = UUID.randomUUID() + "_" + fileName;
                // createNewFile returns false if the file already exists, so an existing file is
                // never reused.
                if (!resolveFile(handle, true).createNewFile()) {
                    throw new IllegalArgumentException("Could not create reference file");
                }
                handleSizes.put(handle, totalBytes);
                result.success(handle);
            }
            case "append" -> {
                Object handleArgument = call.getArgument("handle");
                if (handleArgument == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                String handle = (String) handleArgument;
                Object bytesArgument = call.getArgument("bytes");
                if (bytesArgument == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                byte[] bytes = (byte[]) bytesArgument;
                // Only handles created by begin and not yet finished or removed have a stored
                // size.
                Object storedSize = handleSizes.get(handle);
                if (storedSize == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                long totalBytes = ((Number) storedSize).longValue();
                File target = resolveFile(handle, true);

                // For example, with a total of 10 and 8 bytes already written, a 3-byte chunk
                // gives 11 and is rejected, while a 2-byte chunk is accepted.
                if (!target.isFile() || target.length() + bytes.length > totalBytes) {
                    throw new IllegalArgumentException("Unexpected byte count");
                }
                // Opened in append mode, so each chunk is added after the bytes already written.
                FileOutputStream stream = new FileOutputStream(target, true);
                try {
                    stream.write(bytes);
                } catch (Throwable th) {
                    // The stream is closed before the original error propagates.
                    Closeables.closeFinally(stream, th);
                    throw th;
                }
                stream.close();
                result.success(null);
            }
            case "finish" -> {
                String handle = (String) call.getArgument("handle");
                if (handle == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                Object totalBytesArgument = call.getArgument("totalBytes");
                if (totalBytesArgument == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                long totalBytes = ((Number) totalBytesArgument).longValue();
                File file = resolveFile(handle, true);

                Long storedSize = (Long) handleSizes.get(handle);
                // The size passed to finish must equal both the size declared at begin and the
                // file's length, e.g. begin 10, chunks totalling 10, finish 10.
                if (storedSize == null || storedSize.longValue() != totalBytes || file.length() != totalBytes) {
                    throw new IllegalArgumentException("Incomplete reference file");
                }
                FileOutputStream stream = new FileOutputStream(file, true);

                try {
                    // Syncing flushes the contents to the device before the file takes its final
                    // name.
                    stream.getFD().sync();
                } catch (Throwable th) {
                    Closeables.closeFinally(stream, th);
                    throw th;
                }
                stream.close();
                // Renaming drops the ".part" suffix; the stored size is removed only after the
                // rename succeeds.
                if (!file.renameTo(resolveFile(handle, false))) {
                    throw new IllegalArgumentException("Could not complete reference file");
                }
                handleSizes.remove(handle);
                result.success(null);
            }
            default -> {
                result.notImplemented();
            }
        }
    }


    public static String sanitizeFilename(String name) {
        // Empty names, "." and ".." are refused, as are separators and control characters below.
        if (Strings.isNullOrEmpty(name) || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("Invalid filename");
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '/' || c == '\\' || c < ' ') {
                throw new IllegalArgumentException("Invalid filename");
            }
        }
        String truncated = Strings.take(name, 160);
        // Characters reserved on common file systems become underscores, e.g. "a:b?.txt" becomes
        // "a_b_.txt".
        return Pattern.compile("[<>:\"|?*]").matcher(truncated).replaceAll("_");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable be thrown unchanged; the RuntimeException
        // return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
