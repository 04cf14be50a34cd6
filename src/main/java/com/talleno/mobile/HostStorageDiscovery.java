package com.talleno.mobile;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Lists the app data directories that sit beside the own one in the host's data root. */
final class HostStorageDiscovery {
    static final class Result {
        final List<GuestDataDiscovery.Guest> internal;
        Result(List<GuestDataDiscovery.Guest> internal) {
            this.internal = internal;
        }
    }

    /**
     * The root must lie below a shared data root, and the host's storage view must match one of
     * the anchors; otherwise nothing is listed and an IOException tells why.
     */
    static Result discover(File talleNoInternal, File[] externalAnchors, String ownPackage,
                           StringBuilder log) throws IOException {
        File ownData = talleNoInternal.getCanonicalFile().getParentFile();
        File root = ownData == null ? null : ownData.getParentFile();
        if (root == null || !EvidencePaths.scopedParent(root.getPath()))
            throw new IOException("Host data root is not scoped: " + root);
        File candidate = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + ownPackage + "/files");
        boolean confirmed = false;
        for (File anchor : externalAnchors) if (ExternalAnchorIdentity.same(candidate, anchor, log)) {
            confirmed = true;
            break;
        }
        if (!confirmed) throw new IOException("Host storage view not confirmed: " + candidate);
        File[] children = root.listFiles();
        log.append("HOST_SCAN ").append(root).append(children == null
                ? ": directory listing unavailable\n" : ": " + children.length + " entries\n");
        if (children == null) throw new IOException("Cannot list host data root " + root);
        List<GuestDataDiscovery.Guest> internal = new ArrayList<>();
        for (File child : children) {
            if (!GuestDataDiscovery.packageName(child.getName()) || ownPackage.equals(child.getName())
                    || !child.getAbsoluteFile().equals(child.getCanonicalFile())
                    || !GuestDataDiscovery.dataDirectory(child)) continue;
            internal.add(new GuestDataDiscovery.Guest(child.getName(), child));
            log.append("HOST_SCAN found ").append(child.getName()).append(" path=").append(child).append('\n');
        }
        return new Result(internal);
    }
}
