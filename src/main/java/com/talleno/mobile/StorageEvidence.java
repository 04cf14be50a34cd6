/*
 * Produces plain-text diagnostics. directory appends a PROBE block for one path, trying canonical
 * resolution, stat, and an open followed by fstat, each in its own try block so one failure does
 * not skip the others. processName reports this process's name, read from /proc/self/cmdline.
 */
package com.talleno.mobile;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

final class StorageEvidence {
    static void directory(File file, StringBuilder builder) {
        builder.append("PROBE ").append(file).append('\n');
        try { builder.append(" canonical=").append(file.getCanonicalPath()).append('\n'); }
        catch (Exception error) { builder.append(" canonical failed: ").append(error).append('\n'); }
        try {
            StructStat stat = Os.stat(file.getAbsolutePath());
            builder.append(" stat uid=").append(stat.st_uid)
                    .append(" mode=").append(Integer.toOctalString(stat.st_mode)).append('\n');
        } catch (Exception error) { builder.append(" stat failed: ").append(error).append('\n'); }
        FileDescriptor descriptor = null;
        try {
            // O_NONBLOCK keeps the open from waiting on special files; fstat on the descriptor
            // then tells whether what was opened really is a directory.
            descriptor = Os.open(file.getAbsolutePath(), OsConstants.O_RDONLY | OsConstants.O_NONBLOCK, 0);
            builder.append(OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode)
                    ? " open directory=OK (does not prove enumeration)\n"
                    : " open succeeded but descriptor is NOT a directory\n");
        } catch (Exception error) { builder.append(" open failed: ").append(error).append('\n'); }
        finally { if (descriptor != null) {
            // The descriptor is closed even when fstat fails; a close error is reported in the
            // text, not thrown.
            try { Os.close(descriptor); } catch (Exception error) {
                builder.append(" close failed: ").append(error).append('\n');
            }
        } }
    }

    static String processName() {
        try (FileInputStream input = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[512];
            int read = input.read(buffer);
            // An empty file gives -1 here. Otherwise only the text before the first NUL byte
            // within the first 512 bytes read is returned.
            if (read < 0) return "empty";
            int end = 0;
            while (end < read && buffer[end] != 0) end++;
            return new String(buffer, 0, end, StandardCharsets.UTF_8);
        } catch (Exception error) {
            return "unavailable: " + error;
        }
    }
}
