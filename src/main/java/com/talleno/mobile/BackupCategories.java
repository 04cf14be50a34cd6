/*
 * Defines the category keys and display labels used for backups, and maps directory names found
 * under an app's data root to those keys. internal translates one internal directory name.
 * available lists the categories present under a root and applies that translation only for
 * internal storage. The key and label arrays are parallel, so index i of a label array describes
 * index i of its key array.
 */
package com.talleno.mobile;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

final class BackupCategories {
    static final String[] INTERNAL = {"files", "preferences", "databases", "cache", "webview", "other"};
    static final String[] INTERNAL_LABELS = {"Files", "Settings / preferences", "Databases",
            "Cache", "WebView data", "Other internal data"};
    static final String[] EXTERNAL = {"files", "cache", "media", "obb"};
    static final String[] EXTERNAL_LABELS = {"Files", "Cache", "Media", "OBB"};

    /**
     * Only exact names match, so anything unrecognised, including no_backup, falls through to
     * "other". A null name throws.
     */
    static String internal(String directory) {
        if (directory.equals("files")) return "files";
        if (directory.equals("shared_prefs")) return "preferences";
        if (directory.equals("databases")) return "databases";
        if (directory.equals("cache") || directory.equals("code_cache")) return "cache";
        // Suffixed WebView directories such as app_webview_profile also map to "webview".
        if (directory.equals("app_webview") || directory.startsWith("app_webview_")) {
            return "webview";
        }
        return "other";
    }

    static Set<String> available(File root, boolean internal) throws IOException {
        Set<String> categories = new LinkedHashSet<>();
        // A missing root or a plain file gives an empty set, but a directory that cannot be listed
        // throws below.
        if (root == null || !root.isDirectory()) return categories;
        File[] children = root.listFiles();
        if (children == null) throw new IOException("Cannot inspect " + root);
        for (File child : children) {
            String category = child.getName();
            // External names are kept verbatim, so each unexpected directory becomes its own
            // category. Internal duplicates collapse in the set, so cache and code_cache together
            // yield one "cache".
            if (internal) category = internal(category);
            categories.add(category);
        }
        return categories;
    }
}
