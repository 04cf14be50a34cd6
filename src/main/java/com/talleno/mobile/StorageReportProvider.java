/*
 * Serves text reports from the storage-reports folder in the app cache through content URIs, read
 * only. resolve is the single gate for both openFile and query. It accepts only a content URI on
 * this package's storage_reports authority, with exactly one path segment, no query or fragment,
 * and a name matching the report pattern. The file must then canonically sit directly in that
 * folder as a regular file. insert, update and delete always throw.
 */
package com.talleno.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Exposes cache-backed storage reports as read-only content. */
public final class StorageReportProvider extends ContentProvider {
    private File resolve(Uri uri) throws FileNotFoundException {
        if (getContext() == null || !"content".equals(uri.getScheme())
                || !(getContext().getPackageName() + ".storage_reports").equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1 || uri.getQuery() != null
                || uri.getFragment() != null) throw new FileNotFoundException("Invalid report URI");
        String name = uri.getLastPathSegment();
        // Digits and dots are allowed in the version part, and a minus may precede the numeric
        // suffix, as in -storage--42.txt; any other character rejects the name.
        if (name == null || !name.matches("SaveForge-[0-9.]+-storage--?[0-9]+\\.txt"))
            throw new FileNotFoundException("Invalid report name");
        File directory = new File(getContext().getCacheDir(), "storage-reports");
        File file = new File(directory, name);
        try {
            // Canonical comparison rejects a name that resolves somewhere else, for example
            // through a symbolic link. The file must also exist as a regular file.
            if (!file.getCanonicalFile().equals(new File(directory.getCanonicalFile(), name))
                    || !file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                    || !file.isFile()) throw new FileNotFoundException("Report unavailable");
        } catch (IOException error) { throw new FileNotFoundException("Report unavailable: " + error.getMessage()); }
        return file;
    }

    public boolean onCreate() { return true; }
    public String getType(Uri uri) { return "text/plain"; }
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", including "rw" or "rt", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArguments, String sortOrder) {
        File report;
        // An invalid URI or a missing report yields null instead of an exception.
        try { report = resolve(uri); } catch (FileNotFoundException error) { return null; }
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] values = new Object[projection.length];
        // Requested columns other than display name and size stay null in the single row.
        for (int index = 0; index < projection.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) values[index] = report.getName();
            else if (OpenableColumns.SIZE.equals(projection[index])) values[index] = report.length();
        }
        cursor.addRow(values);
        return cursor;
    }

    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    public int delete(Uri uri, String selection, String[] selectionArguments) {
        throw new UnsupportedOperationException("Read only");
    }
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArguments) { throw new UnsupportedOperationException("Read only"); }
}
