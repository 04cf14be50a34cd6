/*
 * Collects a size-capped text report of which storage paths this process currently holds open or
 * has mapped, for diagnostics. collect scans two views of the same process, /proc/self and
 * /proc/<pid>, running descriptors and then maps on each. All output goes through line, which
 * cleans each entry and stops appending once the report reaches MAX_REPORT characters. Per-view
 * limits cap how many descriptors are inspected and how many distinct paths are printed, while the
 * summary lines still carry the full counts. Exceptions are turned into report lines rather than
 * thrown.
 */
package com.talleno.mobile;

import android.system.Os;
import android.system.StructStat;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Bounded diagnostic evidence from this process's file descriptors and memory maps. */
final class ProcessBackingEvidence {
    /**
     * Descriptor links read per view; higher-numbered descriptors past this cap are counted as
     * listed but never inspected.
     */
    private static final int MAX_FDS = 512;
    /**
     * Cap on printed hint lines per view and per scan; the distinct-path counts in the summary
     * lines still include paths past it.
     */
    private static final int MAX_PATHS = 24;
    /**
     * Bytes of a maps file that are parsed; one extra byte is read to tell whether the file was
     * longer.
     */
    private static final int MAX_MAP_BYTES = 256 * 1024;
    /**
     * Character budget for the evidence text, enforced by line; once it is reached, later entries
     * are dropped without error.
     */
    private static final int MAX_REPORT = 20000;

    static void collect(StringBuilder output) {
        StringBuilder evidence = new StringBuilder();
        evidence.append("BACKING_EVIDENCE diagnostic-only; paths are not backup/restore targets\n");
        try {
            String[] targets = new String[]{"/proc/self", "/proc/" + android.os.Process.myPid()};
            for (String target : targets) {
                descriptors(target, evidence);
                maps(target, evidence);
            }
        } catch (Exception e) {
            line(evidence, "BACKING_EVIDENCE unexpected failure=" + e);
        }
        output.append(evidence);
        // Any cut-off in line leaves the buffer at or past MAX_REPORT, so this check detects that
        // the budget was hit.
        if (evidence.length() >= MAX_REPORT) {
            output.append("BACKING_EVIDENCE report limit reached\n");
        }
        output.append("BACKING_EVIDENCE end; API agreement does not establish absence of masking; transient FD changes are possible\n");
    }

    private static void line(StringBuilder output, String value) {
        // Once the budget is met, every further entry is discarded here.
        if (output.length() >= MAX_REPORT) return;
        String clean = BackingPathHints.printable(value);
        // Example: with 19990 characters already present, a 15-character value needs 19990 + 15 +
        // 1 = 20006 > 20000, so the marker is written instead and the buffer is padded with spaces
        // up to the limit. The padding makes the first check return for every later call, so
        // nothing is appended after the marker.
        if (output.length() + clean.length() + 1 > MAX_REPORT) {
            output.append("BACKING_EVIDENCE report limit reached\n");
            while (output.length() < MAX_REPORT) output.append(' ');
            output.append('\n');
            return;
        }
        output.append(clean).append('\n');
    }
    private static void descriptors(String base, StringBuilder output) {
        String fdPrefix = base + "/fd";
        try {
            String[] names = new File(fdPrefix).list();
            if (names == null) {
                line(output, "FD_SCAN view=" + base + " enumeration unavailable");
                return;
            }
            List<Integer> descriptors = new ArrayList<>();
            for (String name : names) {
                // Only all-digit names are kept; a digit string too large for an int throws and is
                // skipped.
                try { if (name.matches("[0-9]+")) descriptors.add(Integer.parseInt(name)); }
                catch (NumberFormatException ignored) {}
            }
            // Highest descriptor numbers first, so with more than MAX_FDS entries only the MAX_FDS
            // highest are inspected.
            Collections.sort(descriptors, Collections.reverseOrder());
            Set<String> distinct = new LinkedHashSet<>();
            int inspected = 0;
            int failures = 0;
            int ignored = 0;
            int emitted = 0;
            for (int descriptor : descriptors) {
                if (inspected >= MAX_FDS) break;
                inspected++;
                String path = fdPrefix + "/" + descriptor;
                String target;
                try { target = Os.readlink(path); }
                catch (Exception e) {
                    failures++;
                    // Only the first three link failures are written out in detail; the rest
                    // appear only in the linkFailures count.
                    if (failures <= 3) line(output, "FD_LINK view=" + base + " fd=" + descriptor + " failed=" + e);
                    continue;
                }
                if (!BackingPathHints.relevant(target)) {
                    ignored++;
                    continue;
                }
                // distinct.add runs before the limit test, so targets past MAX_PATHS are still
                // counted in distinctStorageTargets. A target shared by several descriptors is
                // printed only once.
                if (distinct.add(target) && emitted < MAX_PATHS) {
                    emitted++;
                    line(output, "FD_HINT view=" + base + " fd=" + descriptor + " rawTarget=" + target
                            + (target.endsWith(" (deleted)") ? " [deleted; not usable as destination]" : ""));
                    try {
                        // stat follows the /proc fd link, so this is the identity of the opened
                        // file. It is read separately from readlink, so a descriptor closed or
                        // reused in between can give a mismatched or failed result.
                        StructStat stat = Os.stat(path);
                        line(output, "FD_IDENTITY view=" + base + " fd=" + descriptor + " dev=" + stat.st_dev
                                + " ino=" + stat.st_ino + " uid=" + stat.st_uid + " mode=" + Integer.toOctalString(stat.st_mode)
                                + " [transient observation; not held identity]");
                    } catch (Exception e) {
                        line(output, "FD_IDENTITY view=" + base + " fd=" + descriptor + " failed=" + e);
                    }
                }
            }
            line(output, "FD_SCAN view=" + base + " listed=" + descriptors.size() + " inspected=" + inspected
                    + " linkFailures=" + failures + " ignoredNonStorage=" + ignored
                    + " distinctStorageTargets=" + distinct.size() + " emitted=" + emitted
                    + " fdLimit=" + MAX_FDS + " pathLimit=" + MAX_PATHS);
        } catch (Exception e) {
            line(output, "FD_SCAN view=" + base + " failed=" + e);
        }
    }

    private static void maps(String base, StringBuilder output) {
        String mapsPath = base + "/maps";
        try (FileInputStream stream = new FileInputStream(mapsPath)) {
            // One byte more than the cap: filling it proves the file is longer than MAX_MAP_BYTES.
            byte[] buffer = new byte[MAX_MAP_BYTES + 1];
            int read = 0;
            while (read < buffer.length) {
                int count = stream.read(buffer, read, buffer.length - read);
                if (count <= 0) break;
                read += count;
            }
            boolean truncated = read > MAX_MAP_BYTES;
            String text = new String(buffer, 0, Math.min(read, MAX_MAP_BYTES), StandardCharsets.UTF_8);
            if (truncated) {
                // Drops the partial last line so a cut entry is not parsed as a path; if the kept
                // bytes hold no newline, nothing is parsed.
                int lastNewline = text.lastIndexOf('\n');
                text = lastNewline < 0 ? "" : text.substring(0, lastNewline + 1);
            }
            Set<String> distinct = new LinkedHashSet<>();
            int emitted = 0;
            for (String entry : text.split("\n")) {
                String path = BackingPathHints.mapPath(entry);
                // As with descriptors, distinct.add is evaluated before the emitted limit, so
                // distinctStoragePaths counts every distinct path, even those not printed.
                if (path == null || !distinct.add(path) || emitted >= MAX_PATHS) continue;
                line(output, "MAP_HINT view=" + base + " rawPath=" + path);
                emitted++;
            }
            line(output, "MAP_SCAN view=" + base + " bytes=" + Math.min(read, MAX_MAP_BYTES)
                    + " truncated=" + truncated + " distinctStoragePaths=" + distinct.size()
                    + " emitted=" + emitted + " pathLimit=" + MAX_PATHS);
        } catch (Exception e) { line(output, "MAP_SCAN view=" + base + " failed=" + e); }
    }
}
