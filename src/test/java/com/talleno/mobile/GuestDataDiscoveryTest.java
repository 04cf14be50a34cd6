package com.talleno.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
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
    public void unscopedHostRootIsRejectedAndContainerGuestsKept() throws Exception {
        File container = temporary.getRoot();
        File ownFiles = new File(container, "com.talleno.mobile/files");
        File guest = new File(container, "com.example.game");
        assertTrue(ownFiles.mkdirs() && new File(guest, "files").mkdirs());
        StringBuilder log = new StringBuilder();
        List<GuestDataDiscovery.Guest> guests = GuestDataDiscovery.discover(ownFiles,
                temporary.newFolder("external"), "com.talleno.mobile", log);
        assertEquals(1, guests.size());
        assertEquals("com.example.game", guests.get(0).packageName);
        assertTrue(log.toString(), log.toString().contains("HOST_SCAN_REJECTED"));
    }
}
