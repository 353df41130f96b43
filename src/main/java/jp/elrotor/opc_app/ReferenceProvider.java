/*
 * Content provider that hands out read-only descriptors for files in the app's reference_downloads
 * directory, chosen by the Uri's last path segment. Every other provider operation does nothing:
 * query, getType and insert answer null, and delete and update report zero rows.
 */
package jp.elrotor.opc_app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves completed reference files read-only to the viewer that "open" starts. */
public final class ReferenceProvider extends ContentProvider {
    public static final String AUTHORITY = "jp.elrotor.opc_app.reference";

    @Override
    public boolean onCreate() {
        // Nothing to set up; returning true marks the provider as loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The last path segment is taken as the file name inside reference_downloads; if that file
        // does not exist, ParcelFileDescriptor.open throws FileNotFoundException.
        File dir = new File(getContext().getFilesDir(), "reference_downloads");
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
