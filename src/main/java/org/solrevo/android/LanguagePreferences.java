/*
 * Stores the user's language choice (system default, German or English) in private preferences and
 * builds a context whose resources use that locale. Unknown values, whether stored or passed in,
 * are treated as the system default.
 */
package org.solrevo.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class LanguagePreferences {
    public static final int SYSTEM = 0;
    public static final int GERMAN = 1;
    public static final int ENGLISH = 2;

    private static final String PREFERENCES = "language_preferences";
    private static final String LANGUAGE = "language";

    private LanguagePreferences() {}

    public static int get(Context context) {
        int value = preferences(context).getInt(LANGUAGE, SYSTEM);
        return isValid(value) ? value : SYSTEM;
    }

    public static void set(Context context, int value) {
        preferences(context).edit().putInt(LANGUAGE, isValid(value) ? value : SYSTEM).apply();
    }

    public static int cycle(Context context) {
        // Steps through the three values and wraps: 0 goes to 1, 1 goes to 2, and 2 goes to (2 +
        // 1) % 3 = 0.
        int next = (get(context) + 1) % 3;
        set(context, next);
        return next;
    }

    public static Context wrap(Context context) {
        int value = get(context);
        // The system default returns the context unchanged, so the device locale applies.
        if (value == SYSTEM) return context;

        Locale locale = value == GERMAN ? Locale.GERMAN : Locale.ENGLISH;
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Layout direction follows the locale as well; both locales offered here are
        // left-to-right.
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    public static String systemLanguageTag() {
        // Resources.getSystem() reflects the device configuration, not an override applied through
        // wrap().
        Configuration configuration = Resources.getSystem().getConfiguration();
        if (configuration.getLocales().isEmpty()) return Locale.getDefault().toLanguageTag();
        return configuration.getLocales().get(0).toLanguageTag();
    }

    private static SharedPreferences preferences(Context context) {
        // Uses the application context, so every context passed in reads and writes the same
        // preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static boolean isValid(int value) {
        return value >= SYSTEM && value <= ENGLISH;
    }
}
