/*
 * Finds other apps' data directories that this process can read from inside a shared container,
 * and returns them as Guest records. discover walks up to four ancestors of the own internal data
 * and of the given external directory. In each ancestor it looks for package-named folders with a
 * recognisable data layout, then merges the results from HostStorageDiscovery.
 * addMetadataCandidate separately vets a path supplied from metadata and appends it to an existing
 * list. Both methods exclude the own package.
 */
package com.talleno.mobile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GuestDataDiscovery {
    /**
     * Pairs a package name with the directory accepted as its internal data root.
     */
    static final class Guest {
        final String packageName;
        final File internal;
        Guest(String packageName, File internal) {
            this.packageName = packageName;
            this.internal = internal;
        }
    }

    static boolean packageName(String value) {
        // Requires at least two dot-separated segments and a leading letter. For example,
        // com.example.app passes, while single words and names with hyphens fail.
        return value != null && value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");
    }

    /**
     * A directory counts as app data only when it is readable and holds at least one standard
     * subdirectory, so an empty data root fails.
     */
    static boolean dataDirectory(File candidate) {
        if (!candidate.isDirectory() || !candidate.canRead()) return false;
        String[] markers = {"files", "shared_prefs", "databases", "cache", "code_cache",
                "no_backup", "app_webview"};
        for (String marker : markers) if (new File(candidate, marker).isDirectory()) return true;
        return false;
    }

    static List<Guest> discover(File talleNoInternal, File talleNoExternal,
                                String ownPackage, StringBuilder log) throws IOException {
        // Entries are keyed by package@canonical path. The same package found at two places yields
        // two guests, while repeats of one place collapse and keep their first position.
        Map<String, Guest> unique = new LinkedHashMap<>();
        Map<String, File> starts = new LinkedHashMap<>();
        // The internal search starts one level above the canonical internal directory, so the scan
        // covers its siblings. The external directory itself is a start.
        for (File start : new File[]{talleNoInternal.getCanonicalFile().getParentFile(), talleNoExternal}) {
            File current = start;
            // Each start climbs at most four levels and stops at broad system roots, so the whole
            // of /data or shared storage is never enumerated. For example, without links,
            // .../Android/data/own/files records files, own, Android/data and Android, then stops
            // at depth four.
            for (int depth = 0; current != null && depth < 4; depth++, current = current.getParentFile()) {
                String canonical = current.getCanonicalPath();
                if (canonical.equals("/") || canonical.equals("/data")
                        || canonical.equals("/data/user") || canonical.equals("/data/user_de")
                        || canonical.equals("/storage") || canonical.equals("/storage/emulated")) break;
                // Keyed by canonical path, so two starts that reach the same ancestor scan it only
                // once.
                starts.put(canonical, current.getCanonicalFile());
            }
        }
        for (File root : starts.values()) {
            File[] children = root.listFiles();
            log.append(root).append(children == null ? ": directory listing unavailable\n" : ": " + children.length + " entries\n");
            if (children == null) continue;
            for (File packageCandidate : children) {
                if (!packageCandidate.isDirectory() || !packageName(packageCandidate.getName())) continue;
                if (ownPackage.equals(packageCandidate.getName())) continue;
                // Tries the nested layouts in order and keeps the first one that looks like app
                // data. The empty entry tests the package folder itself last.
                for (String userPath : new String[]{"userdata", "data/user/0", "user/0", "data", ""}) {
                    File candidate = userPath.isEmpty() ? packageCandidate : new File(packageCandidate, userPath);
                    // Skips any candidate that contains the own internal data, so the app's own
                    // container is never reported as a guest.
                    if (talleNoInternal.getCanonicalPath()
                            .startsWith(candidate.getCanonicalPath() + File.separator)) continue;
                    // Requiring the absolute path to equal the canonical path rejects candidates
                    // reached through a link.
                    if (dataDirectory(candidate) && candidate.getAbsoluteFile()
                            .equals(candidate.getCanonicalFile())) {
                        unique.put(packageCandidate.getName() + "@" + candidate.getCanonicalPath(),
                                new Guest(packageCandidate.getName(), candidate));
                        break;
                    }
                }
            }
        }
        // Host results are merged under the same key and replace the value at an existing key. A
        // rejected host scan is only logged, and the container results are still returned.
        try { for (Guest guest : HostStorageDiscovery.discover(talleNoInternal,
                new File[]{new File("/storage/emulated/0/Android/data/" + ownPackage + "/files")},
                ownPackage, log).internal) unique.put(guest.packageName + "@"
                + guest.internal.getCanonicalPath(), guest); }
        catch (IOException rejected) { log.append("HOST_SCAN_REJECTED ")
          .append(rejected).append('\n'); }
        return new ArrayList<>(unique.values());
    }

    static void addMetadataCandidate(List<Guest> guests, String packageName, File internal,
                                            File talleNoFiles, String ownPackage,
                                            StringBuilder log) {
        log.append("METADATA ").append(packageName).append(" path=").append(internal).append('\n');
        // Invalid names, the own package and a null path are rejected before the filesystem is
        // touched.
        if (!packageName(packageName) || ownPackage.equals(packageName) || internal == null) {
            log.append(" rejected: invalid/self/missing path\n");
            return;
        }
        // A package already in the list wins over metadata, even when it was found at a different
        // path.
        for (Guest existing : guests) if (existing.packageName.equals(packageName)) {
            log.append(" skipped: package already found in container layout\n");
            return;
        }
        // checkedEntry throws on a linked path, and the catch below records that as a rejection.
        try { internal = PathSafety.checkedEntry(internal);
            String path = internal.getCanonicalPath();
            String ownContainer = talleNoFiles.getCanonicalFile().getParentFile().getCanonicalPath();
            // The package name must appear as a whole path segment. For com.a.b, /x/com.a.b/data
            // passes but /x/com.a.bc fails.
            if (!path.contains(File.separator + packageName + File.separator)
                    && !path.endsWith(File.separator + packageName)) {
                log.append(" rejected: path does not identify package\n");
                return;
            }
            // Rejects a path equal to, containing, or inside the parent of talleNoFiles.
            if (ownContainer.equals(path) || ownContainer.startsWith(path + File.separator)
                    || path.startsWith(ownContainer + File.separator)) {
                log.append(" rejected: overlaps TalleNo files\n");
                return;
            }
            // A root that cannot be listed is rejected before any category is probed.
            if (internal.listFiles() == null) {
                log.append(" rejected: directory listing unavailable\n");
                return;
            }
            // Accept it only when one known data category is directly readable.
            boolean accessible = false;
            for (String category : new String[]{"files", "shared_prefs", "databases", "cache",
                    "code_cache", "no_backup", "app_webview"}) {
                File child = new File(internal, category);
                if (child.isDirectory()) try {
                    // within rejects a category that is a link or resolves outside internal.
                    File[] listing = PathSafety.within(child, internal).listFiles();
                    log.append(" category=").append(category).append(listing == null
                            ? " listing unavailable\n" : " entries=" + listing.length + "\n");
                    // One listable category is enough for acceptance. Unreadable categories are
                    // logged but do not block it.
                    if (listing != null) accessible = true;
                } catch (Exception rejected) { log.append(" category rejected: ").append(rejected).append('\n'); }
            }
            // Accepted guests are appended, so the caller's list is changed in place.
            if (accessible) { guests.add(new Guest(packageName, internal));
                log.append(" accepted: readable package data (ownership not independently verified)\n"); }
            else log.append(" rejected: no readable data category\n");
        } catch (Exception rejected) {
            log.append(" rejected: ").append(rejected).append('\n');
        }
    }
}
