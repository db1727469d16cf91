/*
 * Checks the language cycle from system to German to English and back to system. It also checks
 * that wrap returns a context whose resources follow the stored choice, using the cancel string as
 * the sample.
 */
package org.solrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguagePreferencesTest {
    @Test
    public void cyclesSystemGermanEnglishAndWrapsResources() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh application starts on SYSTEM before any cycle.
        assertEquals(LanguagePreferences.SYSTEM, LanguagePreferences.get(context));

        assertEquals(LanguagePreferences.GERMAN, LanguagePreferences.cycle(context));
        // wrap is called again after each cycle, so the string comes from the newly stored
        // language.
        String german = LanguagePreferences.wrap(context).getString(R.string.cancel);
        assertEquals("Abbrechen", german);

        assertEquals(LanguagePreferences.ENGLISH, LanguagePreferences.cycle(context));
        String english = LanguagePreferences.wrap(context).getString(R.string.cancel);
        assertEquals("Cancel", english);
        assertNotEquals(german, english);

        assertEquals(LanguagePreferences.SYSTEM, LanguagePreferences.cycle(context));
    }
}
