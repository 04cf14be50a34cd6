/*
 * Robolectric tests for the report helpers: parsing memory map lines, shortening printed paths,
 * the scoped-parent check and the cap on container probes.
 */
package com.talleno.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvidenceRulesTest {
    @Test
    public void mapsLinesKeepSpacedStoragePathsOnly() {
        // A shared (s) mapping keeps its path, spaces included.
        assertEquals("/data/data/com.example.game/files/my save.dat", BackingPathHints.mapPath(
                "7f00-7f10 r--s 00000000 fd:01 1234 /data/data/com.example.game/files/my save.dat"));
        // A private executable mapping of a system library gives null.
        assertNull(BackingPathHints.mapPath("7f00-7f10 r-xp 00000000 fd:01 1234 /system/lib/libc.so"));
        // A line without the device field gives null.
        assertNull(BackingPathHints.mapPath("7f00-7f10 r--s 00000000 1234 /data/data/x"));
        // The newline is printed as \n and the long tail is cut off.
        String printable = BackingPathHints.printable("a\nb" + "x".repeat(1600));
        assertTrue(printable.startsWith("a\\nb") && printable.endsWith("[path shortened]"));
        // The expected length is the 1501 kept characters plus the marker.
        assertEquals(1501 + "[path shortened]".length(), printable.length());
    }

    @Test
    public void scopedParentsLieBelowTheSharedRoots() {
        // The shared roots themselves are not scoped; a package folder below them is, unless its
        // name ends in " (deleted)".
        assertFalse(EvidencePaths.scopedParent("/data/data"));
        assertFalse(EvidencePaths.scopedParent("/data/user/0"));
        assertTrue(EvidencePaths.scopedParent("/data/user/0/com.cmaster.cloner/virtual"));
        assertFalse(EvidencePaths.scopedParent("/data/data/com.cmaster.cloner (deleted)"));
    }

    @Test
    public void containerProbesStopAtSixtyFourPackages() {
        List<String> packages = new ArrayList<>();
        // 62 distinct names plus a duplicate of the first.
        for (int index = 0; index < 62; index++) packages.add("com.example.app" + index);
        packages.add("com.example.app0");
        StringBuilder evidence = new StringBuilder();
        ContainerAccessEvidence.collect(packages, evidence);
        assertTrue(evidence.toString().contains("CONTAINER_ACCESS_SUMMARY packages=64 truncated=false"));
        // One more distinct name flips truncated to true while the count stays at 64.
        packages.add("com.example.extra");
        evidence.setLength(0);
        ContainerAccessEvidence.collect(packages, evidence);
        assertTrue(evidence.toString().contains("CONTAINER_ACCESS_SUMMARY packages=64 truncated=true"));
    }
}
