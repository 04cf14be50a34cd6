/*
 * Filters path strings taken from evidence. absoluteTarget accepts absolute paths that carry no
 * deletion marker, NUL character or parent traversal. scopedParent further requires a per-package
 * location under the data roots.
 */
package com.talleno.mobile;

final class EvidencePaths {
    static boolean absoluteTarget(String value) {
        return value != null && value.startsWith("/") && !value.endsWith(" (deleted)")
                // Reject an embedded terminator and traversal.
                && value.indexOf('\0') < 0 && !value.contains("/../") && !value.endsWith("/..");
    }

    static boolean scopedParent(String value) {
        // Bare roots such as /data/data, /data/user and /data/user/0 are rejected, while
        // /data/user/0/pkg is accepted.
        if (!absoluteTarget(value)) return false; return value.equals("/data/data")
                ? false : value.matches("/data/(user|user_de)(/[0-9]+)?") ? false : value.startsWith("/data/data/")
                || value.matches("/data/(user|user_de)/[0-9]+/.+");
    }
}
