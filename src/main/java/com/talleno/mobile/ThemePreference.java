/*
 * Maps a stored theme choice onto a uiMode value. Out-of-range values such as 7 or -1 fall back to
 * SYSTEM, which returns the base unchanged, while LIGHT and DARK replace only the night bits.
 */
package com.talleno.mobile;

import android.content.res.Configuration;

final class ThemePreference {
    static final int SYSTEM = 0;
    static final int LIGHT = 1;
    static final int DARK = 2;
    static int normalize(int persistedValue) {
        return persistedValue >= SYSTEM && persistedValue <= DARK ? persistedValue : SYSTEM;
    }
    static int apply(int theme, int baseConfiguration) {
        theme = normalize(theme);
        if (theme == SYSTEM) return baseConfiguration;
        return (baseConfiguration & ~Configuration.UI_MODE_NIGHT_MASK)
                | (theme == DARK ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
    }
}
