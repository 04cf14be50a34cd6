/*
 * Copies app data trees from a source root to a destination root, file by file, re-checking every
 * visited path through PathSafety.within against the root it started from. The entry points differ
 * only in what they copy: the children picked by a category selection, the external children
 * except obb and media, a whole tree, or all children. Each of them funnels into the recursive
 * copyEntry. checkTree walks the same shape without writing anything, so running it first surfaces
 * type and permission conflicts before a copy can stop half done.
 */
package com.talleno.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/** Recursive leaf copier with destination collision and type conflict preflight. */
final class SelectedDataTransfer {
    static void copy(File source, File destination, Set<String> selection) throws IOException {
        File sourceRoot = PathSafety.checkedEntry(source);
        File destinationRoot = PathSafety.checkedEntry(destination);
        // Children are listed before the destination is created, so an unreadable source fails
        // without leaving an empty destination directory.
        File[] children = children(sourceRoot);
        ensureDirectory(destinationRoot);
        // A child is copied only when the category that BackupCategories.internal gives its name
        // is in the selection; an empty selection copies nothing but still creates the
        // destination.
        for (File child : children) { if (!selection.contains(BackupCategories.internal(child.getName()))) continue;
            copyEntry(child, new File(destinationRoot, child.getName()), sourceRoot, destinationRoot); }
    }

    static void copyExternalContents(File source, File destination) throws IOException {
        File sourceRoot = PathSafety.checkedEntry(source);
        File destinationRoot = PathSafety.checkedEntry(destination);
        ensureDirectory(destinationRoot);
        for (File child : children(sourceRoot)) {
            if (separateExternalCategory(child.getName())) continue;
            copyEntry(child, new File(destinationRoot, child.getName()), sourceRoot, destinationRoot);
        }
    }

    /** OBB and media entries are handled as separate categories. */
    static boolean separateExternalCategory(String name) {
        return name.equals("obb") || name.equals("media");
    }

    static void copyTree(File source, File destination) throws IOException {
        File sourceRoot = PathSafety.checkedEntry(source);
        File destinationRoot = PathSafety.checkedEntry(destination);
        // Unlike copyContents, the source root itself is copied, so a file source becomes a file
        // at the destination path.
        copyEntry(sourceRoot, destinationRoot, sourceRoot, destinationRoot);
    }

    /** Copies the children of source into destination, creating destination if needed. */
    static void copyContents(File source, File destination) throws IOException {
        File sourceRoot = PathSafety.checkedEntry(source);
        File destinationRoot = PathSafety.checkedEntry(destination);
        ensureDirectory(destinationRoot);
        for (File child : children(sourceRoot)) {
            copyEntry(child, new File(destinationRoot, child.getName()), sourceRoot, destinationRoot);
        }
    }

    static void checkTree(File source, File destination) throws IOException {
        File sourceRoot = PathSafety.checkedEntry(source);
        File destinationRoot = PathSafety.checkedEntry(destination);
        checkEntry(sourceRoot, destinationRoot, sourceRoot, destinationRoot);
    }

    /**
     * Mirrors the recursion in copyEntry. A source directory may only meet an absent or writable
     * directory, and a readable source file may only meet an absent or writable regular file.
     * Anything else, such as an unreadable file or a special file, is rejected.
     */
    private static void checkEntry(File source, File destination, File sourceRoot, File destinationRoot) throws IOException {
        File checkedSource = PathSafety.within(source, sourceRoot);
        File checkedDestination = PathSafety.within(destination, destinationRoot);
        if (checkedSource.isDirectory()) {
            if (checkedDestination.exists() && !checkedDestination.isDirectory())
                throw new IOException("Destination type conflict: " + checkedDestination);
            if (checkedDestination.exists() && !checkedDestination.canWrite())
                throw new IOException("Destination not writable: " + checkedDestination);
            for (File child : children(checkedSource))
                checkEntry(child, new File(checkedDestination, child.getName()), sourceRoot, destinationRoot);
        } else if (checkedSource.isFile() && checkedSource.canRead()) {
            if (checkedDestination.exists() && (!checkedDestination.isFile() || !checkedDestination.canWrite()))
                throw new IOException("Destination file conflict: " + checkedDestination);
        } else throw new IOException("Unsupported or unreadable source: " + checkedSource);
    }
    private static File[] children(File directory) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("Cannot read " + directory);
        return children;
    }
    static void ensureDirectory(File directory) throws IOException {
        // mkdirs returns false when the directory already exists, so the isDirectory test
        // separates that case from a real failure or a regular file standing in the way.
        if (!directory.mkdirs() && !directory.isDirectory()) throw new IOException("Cannot create " + directory);
    }
    private static void copyEntry(File source, File destination, File sourceRoot, File destinationRoot) throws IOException {
        File checkedSource = PathSafety.within(source, sourceRoot);
        File checkedDestination = PathSafety.within(destination, destinationRoot);
        if (checkedSource.isDirectory()) {
            ensureDirectory(checkedDestination);
            for (File child : children(checkedSource))
                copyEntry(child, new File(checkedDestination, child.getName()), sourceRoot, destinationRoot);
            return;
        }
        // Reached for entries that are neither a directory nor a regular file; siblings copied
        // earlier stay in the destination.
        if (!checkedSource.isFile()) throw new IOException("Unsupported file type: " + checkedSource);
        File parent = checkedDestination.getParentFile();
        if (parent != null) ensureDirectory(parent);
        // FileOutputStream truncates an existing destination file, so files are overwritten rather
        // than merged, and destination entries absent from the source are left in place.
        try (InputStream input = new FileInputStream(checkedSource);
             OutputStream output = new FileOutputStream(checkedDestination)) {
            byte[] buffer = new byte[65536];
            // Copies in 64 KiB chunks until read returns -1.
            for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
        }
    }
}
