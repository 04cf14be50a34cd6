/*
 * Path checks that resolve links in parent directories but refuse a link at the entry itself.
 * entry canonicalizes only the parent. checkedEntry rejects an entry whose full canonical form
 * differs. within also confines the result under a root. deleteTemporaryTree removes a tree
 * without following links.
 */
package com.talleno.mobile;

import java.io.File;
import java.io.IOException;

final class PathSafety {
    // Canonicalizes only the parent so a linked leaf stays visible to callers.
    static File entry(File candidate) throws IOException {
        candidate = candidate.getAbsoluteFile(); File parent = candidate.getParentFile();
        // A filesystem root has no parent and is returned as its absolute path.
        if (parent == null) return candidate; return new File(parent.getCanonicalFile(), candidate.getName());
    }

    static File checkedEntry(File candidate) throws IOException {
        File safe = entry(candidate); File canonical = safe.getCanonicalFile();
        // For example, if /a/b is a link to /c, entry gives /a/b but the canonical form is /c, so
        // the call throws.
        if (!safe.equals(canonical)) throw new IOException(
                "Linked entry is unsupported: " + candidate + " resolves to " + canonical); return safe;
    }

    static File within(File candidate, File root) throws IOException {
        File safe = checkedEntry(candidate); String rootPath = root.getCanonicalPath(), path = safe.getPath();
        // Adding the separator to the root stops a sibling such as /data/app2 from passing as
        // inside /data/app.
        if (!path.equals(rootPath) && !path.startsWith(rootPath + File.separator)) {
            throw new IOException("Entry escapes the approved root: " + candidate);
        } return safe;
    }

    // A linked entry is removed itself and never followed.
    static void deleteTemporaryTree(File candidate) throws IOException {
        // A link is deleted as itself, so its target is never touched.
        File safe = entry(candidate); if (!safe.equals(safe.getCanonicalFile())) {
            if (!safe.delete()) throw new IOException("Cannot remove temporary link: " + safe);
            // A missing entry is not an error, and the result of this delete is ignored.
            return; } if (!safe.exists()) {
            safe.delete(); return; }
        if (safe.isDirectory()) { File[] children = safe.listFiles();
            if (children == null) throw new IOException("Cannot list temporary directory: " + safe);
            // Children are removed depth-first before the directory itself, since a directory must
            // be empty to be deleted.
            for (File child : children) deleteTemporaryTree(child);
        } if (!safe.delete()) throw new IOException("Cannot remove temporary entry: " + safe);
    }
}
