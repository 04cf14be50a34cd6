/*
 * Writes a diagnostic report of which app data directories the process can see, without choosing
 * any of them as backup targets. collect builds a bounded, ordered set of package names that
 * starts with two fixed packages. It probes each package under both internal data roots and under
 * the virtual external storage tree, then ends with a summary line. probe relies on
 * StorageEvidence.directory for per-path detail and adds a listing count.
 */
package com.talleno.mobile;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

final class ContainerAccessEvidence {
    /**
     * The cap includes the two fixed entries and keeps the report size bounded.
     */
    private static final int MAX_PACKAGES = 64;

    static void collect(Iterable<String> catalogued, StringBuilder evidence) {
        evidence.append("CONTAINER_ACCESS diagnostic-only; readability does not identify host or guest ownership\n");
        Set<String> packages = new LinkedHashSet<>(Arrays.asList(
                "com.cmaster.cloner", "com.talleno.mobile"));
        boolean truncated = false;
        for (String value : catalogued) {
            // Only dotted identifiers pass, which also keeps slashes and dot-dot segments out of
            // the paths built below.
            if (value == null || !value.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")) continue;
            // A name already present is re-added harmlessly. New names beyond the cap are dropped
            // and only set truncated.
            if (packages.contains(value) || packages.size() < MAX_PACKAGES) packages.add(value); else truncated = true;
        }
        for (String packageName : packages) {
            probe(new File("/data/data", packageName), evidence);
            probe(new File("/data/user/0", packageName), evidence);
        }
        // Probes the first fixed package's external data directory, then the nested virtual
        // storage tree inside it.
        File clonerExternal = new File(Environment.getExternalStorageDirectory(), "Android/data/com.cmaster.cloner");
        probe(clonerExternal, evidence);
        File virtualStorage = new File(clonerExternal, "ERPB/storage/emulated/0/Android/data");
        probe(virtualStorage, evidence);
        probe(new File(virtualStorage, "com.talleno.mobile/files"), evidence);
        // Both fixed packages are excluded here: the own package was probed just above, and the
        // other one hosts this storage tree.
        for (String packageName : packages) if (!packageName.equals("com.talleno.mobile")
                && !packageName.equals("com.cmaster.cloner")) probe(new File(virtualStorage,
                packageName + "/files"), evidence);
        evidence.append("CONTAINER_ACCESS_SUMMARY packages=").append(packages.size())
                .append(" truncated=").append(truncated)
                .append(" paths not promoted to backup/restore targets\n");
    }

    private static void probe(File candidate, StringBuilder evidence) {
        evidence.append("CONTAINER_CANDIDATE ").append(candidate).append('\n');
        StorageEvidence.directory(candidate, evidence);
        try {
            // list returns null for a missing or unreadable path, which is reported as unavailable
            // rather than as a failure.
            String[] list = candidate.list();
            evidence.append(" enumeration=").append(list == null ? "unavailable"
                    : list.length + " entries").append('\n');
        } catch (Exception error) {
            evidence.append(" enumeration failed: ").append(error).append('\n');
        }
    }
}
