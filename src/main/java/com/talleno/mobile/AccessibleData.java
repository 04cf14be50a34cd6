/*
 * Reports which internal backup categories under a root directory can still be read, and treats
 * any path-check or I/O failure as unreadable. readable vets a directory through
 * PathSafety.checkedEntry and requires a successful listing. internal maps each readable child
 * through BackupCategories.internal. requireInternal turns a missing category into an IOException
 * that asks the user to reselect.
 */
package com.talleno.mobile;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

final class AccessibleData {
    static boolean readable(File directory) {
        // checkedEntry throws for a linked directory, so that directory counts as unreadable
        // rather than being followed.
        if (directory == null) return false; try { directory = PathSafety.checkedEntry(directory);
            return directory.isDirectory() && directory.canRead() && directory.listFiles() != null; } catch (Exception e) { return false; } }

    static Set<String> internal(File root) {
        Set<String> categories = new LinkedHashSet<>(); if (!readable(root)) return categories;
        File[] children = root.listFiles(); if (children == null) return categories;
        // A child that is a link or escapes root is skipped silently and adds no category.
        for (File child : children) { try { child = PathSafety.within(child, root);
            String category = BackupCategories.internal(child.getName());
            // This parses as (isFile && canRead) || readable. For example, a readable shared_prefs
            // directory adds "preferences", while an unreadable plain file adds nothing.
            if (child.isFile() && child.canRead() || readable(child)) categories.add(category);
        } catch (Exception ignored) {} }
        return categories;
    }

    static void requireInternal(File root, Set<String> required) throws IOException {
        // An empty required set passes whenever root is non-null, because containsAll of an empty
        // set is true.
        if (root == null || !internal(root).containsAll(required)) throw new IOException(
                "Selected internal data is no longer readable. Select the guest again.");
    }
}
