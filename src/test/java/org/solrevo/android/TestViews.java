package org.solrevo.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds views by their text, as a user reads the screen. */
final class TestViews {
    private TestViews() {}

    @SuppressWarnings("unchecked")
    static <T extends TextView> T withText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
