/*
 * Read-only content provider for sharing files stored in the cache's "share" folder, looked up by
 * the last segment of the URI. query() reports name and size, getType() derives the MIME type from
 * the extension, and insert, delete and update change nothing.
 */
package fr.dradara.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Fournisseur de fichiers pour le partage : sert en lecture seule les fichiers du
 * sous-dossier « share » du cache.
 */
public class Files extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * Only the last path segment is used; e.g. a URI ending in /x/report.pdf maps to
     * cache/share/report.pdf, and names containing "/" or ".." return null.
     */
    File fileFor(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains("..")) return null;
        return new File(new File(getContext().getCacheDir(), "share"), name);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileFor(uri);
        // The requested mode is ignored; the file is always opened read-only.
        if (f == null || !f.exists()) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] selArgs, String sort) {
        File f = fileFor(uri);
        // Projection, selection and sort are ignored; the single row is returned even if the file
        // does not exist, in which case File.length() gives 0.
        if (f == null) return null;
        MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        c.addRow(new Object[]{ f.getName(), f.length() });
        return c;
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) return "application/octet-stream";
        // Extensions are matched case-insensitively, so REPORT.PDF gives application/pdf; unknown
        // endings fall back to octet-stream.
        String n = name.toLowerCase();
        if (n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (n.endsWith(".csv")) return "text/csv";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }
    /**
     * Writes are not supported: nothing is inserted, deleted or updated.
     */
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String sel, String[] selArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] selArgs) { return 0; }
}
