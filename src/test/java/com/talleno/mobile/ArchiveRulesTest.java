/*
 * Tests the archive layout rules and the check that runs before any copy, on a JUnit temporary
 * folder. refused() expects an IOException with exactly the given message.
 */
package com.talleno.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveRulesTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * fail() throws an AssertionError rather than an IOException, so a call that is accepted
     * escapes the catch and fails the test.
     */
    private static void refused(String message, Callable call) {
        try {
            call.run();
            fail(message + " accepted");
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    /**
     * Unlike a Runnable, the lambdas may throw IOException.
     */
    private interface Callable { void run() throws IOException; }

    @Test
    public void layoutFindsOnePackageInOneRoot() throws Exception {
        File selected = temporary.newFolder("selected");
        File whole = new File(selected, "CloneXBackup");
        // A single webview sidecar folder is enough for the package to be named.
        assertTrue(new File(whole, "internal/.clonex-webview/com.example.game").mkdirs());
        assertEquals("com.example.game", WholeBackupLayout.packageName(WholeBackupLayout.archiveRoot(selected)));
        assertEquals(selected, WholeBackupLayout.cleanupRoot(whole));
        // A second package under external makes the archive mixed.
        assertTrue(new File(whole, "external/com.example.other").mkdirs());
        refused("Mixed packages in backup", () -> WholeBackupLayout.packageName(whole));
        // An obb folder directly in the selected folder counts as a legacy root beside
        // CloneXBackup.
        assertTrue(new File(selected, "obb").mkdir());
        refused("Mixed legacy and CloneXBackup archive roots", () -> WholeBackupLayout.archiveRoot(selected));
        refused("No package data in backup", () -> WholeBackupLayout.packageName(temporary.newFolder("empty")));
    }

    @Test
    public void checkTreeRefusesADirectoryOverAFileBeforeWriting() throws Exception {
        File source = temporary.newFolder("source");
        assertTrue(new File(source, "files/deep").mkdirs());
        File destination = temporary.newFolder("destination");
        // A plain file sits where the source has a directory.
        assertTrue(new File(destination, "files").createNewFile());
        try {
            SelectedDataTransfer.checkTree(source, destination);
            fail("type conflict accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Destination type conflict"));
        }
        // Shows that nothing was created before the refusal.
        assertFalse(new File(destination, "files").isDirectory());
    }
}
