/*
 * Robolectric test of the content provider at the storage_reports authority, which serves files
 * written to the app cache's storage-reports directory. It writes one report file and then checks
 * that a query returns its name and byte size and that a read returns its contents. It also checks
 * that an unknown name or a nested path returns null, and that write access and insert are
 * refused.
 */
package com.talleno.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageReportProviderTest {
    /**
     * The trailing slash makes BASE plus a file name a single path segment.
     */
    private static final String BASE = "content://com.talleno.mobile.storage_reports/";

    @Test
    public void servesReportsReadOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File directory = new File(context.getCacheDir(), "storage-reports");
        // mkdirs returns false if the directory already exists, so this expects a fresh cache
        // directory.
        assertTrue(directory.mkdirs());
        String name = "SaveForge-1.0-storage-42.txt";
        try (FileOutputStream output = new FileOutputStream(new File(directory, name))) {
            output.write("report".getBytes(StandardCharsets.UTF_8));
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(Uri.parse(BASE + name), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(name, cursor.getString(0));
            // 6 is the UTF-8 byte length of "report", read from column 1.
            assertEquals(6, cursor.getLong(1));
        }
        try (InputStream input = resolver.openInputStream(Uri.parse(BASE + name))) {
            assertEquals("report", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        // No file named notes.txt is written, and the query must return null rather than throw.
        assertNull(resolver.query(Uri.parse(BASE + "notes.txt"), null, null, null, null));
        // An extra path segment before a valid name must also give null.
        assertNull(resolver.query(Uri.parse(BASE + "x/" + name), null, null, null, null));
        try {
            // Opening with "rw" must throw FileNotFoundException.
            resolver.openFileDescriptor(Uri.parse(BASE + name), "rw");
            fail("rw opened");
        } catch (FileNotFoundException expected) {}
        try {
            resolver.insert(Uri.parse(BASE + name), new ContentValues());
            fail("insert accepted");
        } catch (UnsupportedOperationException expected) {}
    }
}
