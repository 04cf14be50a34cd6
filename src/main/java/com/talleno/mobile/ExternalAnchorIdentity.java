/*
 * Decides whether a candidate directory is the same directory as an anchor, and logs the evidence.
 * same first demands that both are listable directories and accepts equal canonical paths
 * immediately. Otherwise it opens both and compares device and inode numbers from fstat, so two
 * different paths to one directory still match.
 */
package com.talleno.mobile;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;

final class ExternalAnchorIdentity {
    static boolean same(File candidate, File anchor, StringBuilder diagnostics) {
        FileDescriptor left = null, right = null; try {
            if (!candidate.isDirectory() || !anchor.isDirectory() || candidate.listFiles() == null
                    || anchor.listFiles() == null) return false;
            // Canonical equality returns before any descriptor is opened, so no identity line is
            // logged in this case.
            if (candidate.getCanonicalFile().equals(anchor.getCanonicalFile())) return true;
            // Both paths are opened read-only. The S_ISDIR checks below confirm that the opened
            // objects are directories even if the paths changed after the listing checks above.
            int flags = OsConstants.O_RDONLY | OsConstants.O_NONBLOCK;
            left = Os.open(candidate.getAbsolutePath(), flags, 0);
            right = Os.open(anchor.getAbsolutePath(), flags, 0);
            StructStat candidateStat = Os.fstat(left), anchorStat = Os.fstat(right);
            // Both device and inode must match, because equal inode numbers on different devices
            // belong to different files.
            boolean match = OsConstants.S_ISDIR(candidateStat.st_mode)
                    && OsConstants.S_ISDIR(anchorStat.st_mode)
                    && candidateStat.st_dev == anchorStat.st_dev
                    && candidateStat.st_ino == anchorStat.st_ino;
            diagnostics.append("EXTERNAL_ANCHOR_IDENTITY candidate=").append(candidate)
                    .append(" anchor=").append(anchor).append(" candidateDev=")
                    .append(candidateStat.st_dev).append(" candidateIno=")
                    .append(candidateStat.st_ino).append(" anchorDev=")
                    .append(anchorStat.st_dev).append(" anchorIno=")
                    .append(anchorStat.st_ino).append(" match=").append(match).append('\n');
            return match;
        } catch (Exception error) {
            diagnostics.append("EXTERNAL_ANCHOR_IDENTITY_REJECTED candidate=")
                    .append(candidate).append(" reason=").append(error).append('\n');
            // Any failure, such as a null argument, a refused open or a canonicalization error,
            // yields false and logs the reason.
            return false;
        } finally {
            // Each descriptor is closed in its own try, so a failure closing one still closes the
            // other. Close errors are only logged and never change the result.
            try { if (right != null) Os.close(right); }
            catch (Exception error) { diagnostics.append("EXTERNAL_ANCHOR_CLOSE_FAILED ").append(error).append('\n'); }
            try { if (left != null) Os.close(left); }
            catch (Exception error) { diagnostics.append("EXTERNAL_ANCHOR_CLOSE_FAILED ").append(error).append('\n'); }
        }
    }
}
