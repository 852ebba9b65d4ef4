/*
 * Describes a file chosen through a content URI: its display name, byte size and MIME type, with
 * toJson giving the name, size and mime entry of a batch-offer. load queries the provider once per
 * URI and counts the stream's bytes when no size is reported. It then fills defaults, so every
 * SelectedFile it returns has a non-null name and mime.
 */
package com.valvotix.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** One chosen file: its content URI and what the provider says of it. */
public final class SelectedFile {
    public final Uri uri;
    public final String name;
    public final long size;
    public final String mime;

    public SelectedFile(Uri uri, String name, long size, String mime) {
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.mime = mime;
    }

    /** The entry of a batch-offer. */
    public JSONObject toJson() throws Exception {
        return new JSONObject().put("name", name).put("size", size).put("mime", mime);
    }

    /**
     * Name and size come from OpenableColumns, the type from the resolver. Where the provider gives
     * no size, the stream is read to count it.
     */
    public static List<SelectedFile> load(Context context, List<Uri> uris) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        List<SelectedFile> files = new ArrayList<>();
        for (Uri uri : uris) {
            // The last path segment is the fallback when the provider gives no display name; it
            // may itself be null, which the default below covers.
            String name = uri.getLastPathSegment();
            // -1 marks the size as unknown until the provider or the byte count supplies it.
            long size = -1;
            try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
                // A null cursor or an empty result leaves both fallbacks in place.
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // getColumnIndex returns -1 for a column the provider lacks, so each column is
                    // checked before it is read.
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex);
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
                }
            }
            // For a 2000-byte file whose provider reports no size, count reads it in 64 KB chunks
            // and returns 2000.
            if (size < 0) size = count(resolver, uri, name);
            String mime = resolver.getType(uri);
            files.add(new SelectedFile(uri, name == null ? "file" : name, size, mime == null ? "application/octet-stream" : mime));
        }
        return files;
    }

    private static long count(ContentResolver resolver, Uri uri, String name) throws Exception {
        try (InputStream input = resolver.openInputStream(uri)) {
            // openInputStream can return null; the error names the file so the user knows which
            // one failed.
            if (input == null) throw new IllegalStateException("Android could not open " + name + ".");
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) total += read;
            return total;
        }
    }
}
