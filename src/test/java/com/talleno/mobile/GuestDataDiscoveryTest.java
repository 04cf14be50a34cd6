/*
 * Robolectric tests for guest discovery: which folders a container scan accepts or skips, and how
 * package-metadata candidates are rejected, checked through the returned list and the log text.
 */
package com.talleno.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuestDataDiscoveryTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Test
    public void containerScanSkipsOwnAndLinkedAndKeepsGuestsWhenHostScanIsRejected() throws Exception {
        // The temporary root acts as the container that holds this app's data and the guests.
        File container = temporary.getRoot();
        // The own data dir is own-data, so its parent is the container being scanned.
        File ownFiles = new File(container, "own-data/files");
        File guest = new File(container, "com.example.game");
        File elsewhere = new File(container, "elsewhere");
        // A folder named after this app's own package and a folder with no package name are both
        // set up to be skipped.
        assertTrue(ownFiles.mkdirs() && new File(guest, "files").mkdirs()
                && new File(container, "com.talleno.mobile/files").mkdirs()
                && new File(elsewhere, "files").mkdirs());
        // A package-named link to a folder elsewhere must not count as a guest.
        Files.createSymbolicLink(new File(container, "com.example.linked").toPath(), elsewhere.toPath());
        StringBuilder log = new StringBuilder();
        List<GuestDataDiscovery.Guest> guests = GuestDataDiscovery.discover(ownFiles,
                temporary.newFolder("external"), "com.talleno.mobile", log);
        assertEquals(1, guests.size());
        assertEquals("com.example.game", guests.get(0).packageName);
        assertTrue(log.toString(), log.toString().contains("HOST_SCAN_REJECTED"));
    }

    @Test
    public void metadataCandidateMustNameThePackageAndStayOutsideOwnFiles() throws Exception {
        File container = temporary.getRoot();
        File guest = new File(container, "com.example.game");
        File ownFiles = new File(container, "com.example.twin/files");
        assertTrue(new File(guest, "files").mkdirs() && ownFiles.mkdirs());
        List<GuestDataDiscovery.Guest> guests = new ArrayList<>();
        StringBuilder log = new StringBuilder();
        // The path names a different package, so it is rejected as not identifying the package.
        GuestDataDiscovery.addMetadataCandidate(guests, "com.example.other", guest, ownFiles,
                "com.talleno.mobile", log);
        // This candidate's data dir holds the own files dir, so it is rejected for overlapping.
        GuestDataDiscovery.addMetadataCandidate(guests, "com.example.twin", ownFiles.getParentFile(),
                ownFiles, "com.talleno.mobile", log);
        assertTrue(guests.isEmpty());
        assertTrue(log.toString(), log.toString().contains("rejected: path does not identify package")
                && log.toString().contains("rejected: overlaps TalleNo files"));
    }
}
