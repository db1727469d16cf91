package org.solrevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Clock;
import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Finds views by their text, as a user reads the screen, and waits for work off the UI thread. */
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

    /**
     * Runs the main looper until the condition gives a value other than null or false, for up to
     * 30 s of real time (the system clock of this instrumented class is the looper's).
     */
    static <T> T await(Supplier<T> condition) throws InterruptedException {
        long end = Clock.systemUTC().millis() + 30_000;
        while (Clock.systemUTC().millis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for a dialog with this title to show. */
    static AlertDialog awaitDialog(CharSequence title) throws InterruptedException {
        return await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.toString().contentEquals(shadowOf(dialog).getTitle())
                    ? dialog : null;
        });
    }
}
