package reference;

import android.content.Intent;
import android.net.Uri;

import functions.Reply;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jp.elrotor.opc_app.MainActivity;
import jp.elrotor.opc_app.ReferenceProvider;

import method.MethodResult;

/**
 * An action on a completed reference file, run once authorized. Kind 0 copies it to the Uri that
 * the document picker chose (arguments: that Uri, then the result); kind 1 opens it in a viewer
 * (arguments: the result, then the MIME type). Both answer true.
 */
public final class AuthorizedAction implements Reply {
    private final MainActivity activity;
    private final String handle;
    private final Object first;
    private final Object second;
    private final int kind;

    public AuthorizedAction(MainActivity activity, String handle, Object first, Object second, int kind) {
        this.activity = activity;
        this.handle = handle;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void invoke() throws Exception {
        if (kind == 0) {
            try (InputStream in = new FileInputStream(activity.resolveFile(handle, false));
                 OutputStream out = activity.getContentResolver().openOutputStream((Uri) first)) {
                in.transferTo(out);
            }
            ((MethodResult) second).success(true);
        } else {
            String name = activity.resolveFile(handle, false).getName();
            Uri uri = new Uri.Builder().scheme("content").authority(ReferenceProvider.AUTHORITY).appendPath(name).build();
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, (String) second)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            ((MethodResult) first).success(true);
        }
    }
}
