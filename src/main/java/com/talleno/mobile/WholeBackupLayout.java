/*
 * Describes a backup archive laid out as kind/package folders for the four KINDS and derives its
 * root and its single package from what is on disk. archiveRoot chooses between a CloneXBackup
 * subfolder and the selected folder itself. packageName then scans every kind folder and requires
 * all entries to name one package. sidecar finds a sibling data folder next to a given directory,
 * and cleanupRoot maps a selected CloneXBackup folder back to its parent.
 */
package com.talleno.mobile;

import java.io.File;
import java.io.IOException;

final class WholeBackupLayout {
    static final String[] KINDS = new String[] { "internal", "external", "obb", "media" };

    static File packageDir(File archive, String kind, String pkg) {
        return new File(new File(archive, kind), pkg);
    }

    /**
     * Looks in the parent of directory for an entry named parentName, and inside it for one named
     * name. It returns null when directory is null, the parent cannot be listed, or nothing
     * matches, but throws once a match exists that cannot be listed or read.
     */
    static File sidecar(File directory, String parentName, String name) throws IOException {
        if (directory == null) return null;
        File checked = PathSafety.checkedEntry(directory);
        File parent = checked.getParentFile();
        File[] parents = parent.listFiles();
        if (parents == null) return null;
        for (File candidate : parents) { if (!parentName.equals(candidate.getName())) continue;
            File safeParent = PathSafety.within(candidate, parent);
            File[] children = safeParent.listFiles();
            if (children == null) throw new IOException("Cannot inspect " + parentName);
            for (File child : children) {
                if (!name.equals(child.getName())) continue;
                File accessibleSource =
                        PathSafety.within(child, safeParent);
                if (!AccessibleData.readable(accessibleSource))
                    throw new IOException("Cannot read " + parentName + " data");
                return accessibleSource;
            }
        }
        return null;
    }

    static File archiveRoot(File selected) throws IOException {
        File whole = new File(selected, "CloneXBackup");
        // A folder holding both CloneXBackup and any legacy kind folder is refused rather than one
        // of them being picked.
        if (whole.exists()) {
            for (String kind : KINDS)
                if (new File(selected, kind).exists())
                    throw new IOException("Mixed legacy and CloneXBackup archive roots");
            return PathSafety.within(whole, selected);
        }
        return selected;
    }

    static String packageName(File archive) throws IOException {
        String result = null;
        for (String kind : KINDS) {
            File root = new File(archive, kind);
            if (!root.exists()) continue;
            File[] children = root.listFiles();
            if (children == null) throw new IOException("Cannot inspect archive " + kind);
            for (File child : children) {
                String name = child.getName();
                boolean sidecarBranch = (kind.equals("internal")
                        && name.equals(".clonex-webview"))
                        || (kind.equals("external")
                                && name.equals(".clonex-fallback"));
                // These hidden branches hold package folders one level deeper; their children are
                // merged like ordinary entries.
                if (sidecarBranch) {
                    File[] sidecarChildren = child.listFiles();
                    if (sidecarChildren == null) throw new IOException("Invalid sidecar branch");
                    for (File sidecarChild : sidecarChildren) result = mergePackage(result, sidecarChild);
                } else result = mergePackage(result, child);
            }
        }
        // For internal/com.example.game plus external/.clonex-fallback/com.example.game the result
        // is com.example.game. A second package name or any non-directory entry throws earlier,
        // and an archive whose kind folders are all missing or empty ends here.
        if (result == null) throw new IOException("No package data in backup");
        return result;
    }

    private static boolean validPackage(String value) {
        // At least one dot is required and the first character must be a letter, so a bare name
        // such as game is rejected.
        return value != null && value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");
    }
    private static String mergePackage(String existing, File candidate) throws IOException {
        if (!candidate.isDirectory() || !validPackage(candidate.getName()))
            throw new IOException("Invalid backup package entry: " + candidate.getName());
        if (existing != null && !existing.equals(candidate.getName()))
            throw new IOException("Mixed packages in backup");
        return candidate.getName();
    }
    static File cleanupRoot(File selected) {
        if (selected.getName().equals("CloneXBackup")) {
            return selected.getParentFile();
        }
        return selected;
    }
}
