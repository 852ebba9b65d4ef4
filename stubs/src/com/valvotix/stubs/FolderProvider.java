// Stand-in for Android's document picker and a sharing app: a ContentProvider that serves the
// files under a folder as content://com.valvotix.stubs.files/PATH, with the columns of
// OpenableColumns. With sizes off it leaves SIZE out, as some providers do.
package com.valvotix.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public final class FolderProvider extends ContentProvider {
    public static final String AUTHORITY = "com.valvotix.stubs.files";
    public static volatile File root = new File("/");
    public static volatile boolean sizes = true;

    public static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath().substring(root.getAbsolutePath().length())).build();
    }

    private static File file(Uri uri) {
        return new File(root, uri.getPath());
    }

    @Override public boolean onCreate() {
        return true;
    }

    /**
     * This stub ignores the projection, selection and sort order, so the cursor always holds
     * DISPLAY_NAME, plus SIZE when sizes is on. Android's query contract instead fills the cursor
     * with just the projected columns.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = file(uri);
        if (!file.isFile()) return null;
        MatrixCursor cursor = new MatrixCursor(sizes
                ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
                : new String[] { OpenableColumns.DISPLAY_NAME });
        cursor.addRow(sizes ? new Object[] { file.getName(), file.length() } : new Object[] { file.getName() });
        return cursor;
    }

    @Override public String getType(Uri uri) {
        return URLConnection.guessContentTypeFromName(file(uri).getName());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
