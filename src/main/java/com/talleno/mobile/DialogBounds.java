package com.talleno.mobile;

final class DialogBounds {
    // A margin is capped for a one-pixel parent, whereas a width is clamped to the
    // remaining size and never drops below one pixel.
    static int width(int parent, int margin, int desired) {
        int available = Math.max(1, parent);
        // The margin is capped at half of (parent - 1). For example, parent 5 and margin 10 give
        // margin 2, leaving width 1.
        int safeMargin = Math.min(Math.max(0, margin), Math.max(0, (available - 1) / 2));
        return Math.max(1, Math.min(Math.max(1, desired), available - safeMargin * 2));
    }
}
