/*
 * Runs once the Dart side authorizes an export. It asks the system document picker to create a
 * document of the given MIME type under the suggested name, then stores the handle and the
 * unanswered result as the activity's pending chooser.
 */
package reference;

import android.content.Intent;

import chooser.PendingChooser;

import functions.Reply;

import jp.elrotor.opc_app.MainActivity;

import method.MethodResult;

/** Once the export is authorized, opens the document picker; onActivityResult takes its answer. */
public final class ExportHandler implements Reply {
    private final MainActivity activity;
    private final String handle;
    private final MethodResult result;
    private final String mimeType;
    private final String fileName;

    public ExportHandler(MainActivity activity, String handle, MethodResult result, String mimeType, String fileName) {
        this.activity = activity;
        this.handle = handle;
        this.result = result;
        this.mimeType = mimeType;
        this.fileName = fileName;
    }

    @Override
    public void invoke() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, fileName);
        // Nothing answers result here; the picker's reply, which comes back under
        // activity.requestCode, does.
        activity.startActivityForResult(intent, activity.requestCode);
        activity.pendingChooser = new PendingChooser(handle, result);
    }
}
