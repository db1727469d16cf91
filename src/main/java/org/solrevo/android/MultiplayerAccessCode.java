package org.solrevo.android;

import java.util.Locale;

/**
 * The relay access code: exactly eight letters or digits, normalized to upper case.
 */
final class MultiplayerAccessCode {
    static final int LENGTH = 8;

    private MultiplayerAccessCode() {}

    /** Trims and upper-cases the code; null reads as an empty code. */
    static String normalize(String code) {
        return code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
    }

    static boolean isValid(String code) {
        return code != null && code.length() == LENGTH && isValidInput(code);
    }

    /** What may stand in the field while typing: up to eight upper-case letters or digits. */
    static boolean isValidInput(String code) {
        if (code == null || code.length() > LENGTH) return false;
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }
}
