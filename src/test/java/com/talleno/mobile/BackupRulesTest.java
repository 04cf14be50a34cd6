/*
 * Unit tests for category checks and names, link handling when deleting trees, theme bits and
 * dialog width, run on a JUnit temporary folder.
 */
package com.talleno.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupRulesTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Test
    public void requireInternalThrowsWhenACategoryIsNoLongerReadable() throws Exception {
        File root = temporary.newFolder("guest");
        File files = new File(root, "files");
        assertTrue(files.mkdir());
        // Passes while files exists; after the delete, the same call must throw.
        AccessibleData.requireInternal(root, Collections.singleton("files"));
        assertTrue(files.delete());
        try {
            AccessibleData.requireInternal(root, Collections.singleton("files"));
            fail("vanished category accepted");
        } catch (IOException expected) {}
    }

    @Test
    public void internalCategoriesMergeCachesAndWebViews() {
        // cache and code_cache merge into one key, and a name starting with app_webview maps to
        // webview.
        assertEquals("cache", BackupCategories.internal("cache"));
        assertEquals("cache", BackupCategories.internal("code_cache"));
        assertEquals("webview", BackupCategories.internal("app_webview_x"));
    }

    @Test
    public void linksAreRefusedInsideAndRemovedWithoutFollowing() throws Exception {
        File root = temporary.newFolder("root");
        File outside = temporary.newFolder("outside");
        File kept = new File(outside, "kept.txt");
        assertTrue(kept.createNewFile());
        File link = new File(root, "escape");
        // Needs a file system that supports symbolic links.
        Files.createSymbolicLink(link.toPath(), outside.toPath());
        try {
            // The path leads out of root through the link, so within refuses it.
            PathSafety.within(new File(link, "kept.txt"), root);
            fail("escaping link accepted");
        } catch (IOException expected) {}
        // Deleting the tree removes the link itself without following it, so the target's file
        // survives.
        PathSafety.deleteTemporaryTree(root);
        assertFalse(root.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void themeReplacesOnlyTheNightBits() {
        // The CAR type bits have to survive the change.
        int base = Configuration.UI_MODE_TYPE_CAR | Configuration.UI_MODE_NIGHT_NO;
        assertEquals(Configuration.UI_MODE_TYPE_CAR | Configuration.UI_MODE_NIGHT_YES,
                ThemePreference.apply(ThemePreference.DARK, base));
    }

    @Test
    public void dialogWidthCapsTheMarginAndStaysPositive() {
        // Expected values only: a 10-pixel screen with a 10-pixel margin still gives 2, and
        // all-zero input gives 1.
        assertEquals(2, DialogBounds.width(10, 10, 100));
        assertEquals(1, DialogBounds.width(0, 0, 0));
    }
}
