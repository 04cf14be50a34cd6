/*
 * Extracts data paths from memory-map lines and renders strings for logging. mapPath accepts a
 * line only when the five leading fields match the maps layout and relevant accepts the sixth
 * field. printable escapes control characters and caps the copied text at 1500 characters.
 */
package com.talleno.mobile;

final class BackingPathHints {
    static String mapPath(String line) {
        if (line == null) return null; // maps: start-end perms offset dev inode path; paths may contain spaces.
        // The split limit of 6 keeps spaces inside the path in the last field, so "... 1234
        // /data/x y.db" yields "/data/x y.db".
        String[] fields = line.trim().split("\\s+", 6);
        // Lines with fewer than six fields, such as anonymous mappings, and lines with any
        // malformed field yield null.
        if (fields.length != 6 || !fields[0].matches("[0-9a-fA-F]+-[0-9a-fA-F]+")
                || !fields[1].matches("[r-][w-][x-][ps]") || !fields[2].matches("[0-9a-fA-F]+")
                || !fields[3].matches("[0-9a-fA-F]+:[0-9a-fA-F]+")
                || !fields[4].matches("[0-9]+") || !relevant(fields[5])) return null;
        return fields[5];
    }

    static boolean relevant(String entry) {
        // A NUL character rejects the entry outright, before any prefix is compared.
        if (entry == null || entry.indexOf('\0') >= 0) return false; String[] prefixes = {
                "/data/", "/storage/", "/sdcard/", "/mnt/expand/", "/mnt/user/", "/mnt/runtime/"};
        for (String prefix : prefixes) if (entry.startsWith(prefix)) return true; return false;
    }

    static String printable(String value) {
        // value must be non-null. Only the first 1500 characters are copied.
        StringBuilder safe = new StringBuilder(); for (int i = 0; i < value.length() && i < 1500; i++) {
            char character = value.charAt(i);
            if (character == '\n') safe.append("\\n");
            else if (character == '\r') safe.append("\\r");
            else if (character == '\t') safe.append("\\t");
            else if (Character.isISOControl(character)) safe.append('?');
            else safe.append(character);
        }
        // The marker is added only when the input exceeded the cap. Escapes can still make the
        // result longer than 1500 characters.
        if (value.length() > 1500) safe.append("[path shortened]"); return safe.toString();
    }
}
