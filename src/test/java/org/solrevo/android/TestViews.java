package org.solrevo.android;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Finds views by their text, as a user reads the screen, clicks them, waits for work off the UI
 * thread, and starts activities as the device does.
 */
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

    static boolean shown(View root, CharSequence text) {
        View view = withText(root, text);
        return view != null && view.isShown();
    }

    /** Clicks the shown view with this text and lets the main looper run what is due. */
    static void click(View root, CharSequence text) {
        assertTrue(text.toString(), shown(root, text));
        withText(root, text).performClick();
        idle(0);
    }

    /** Runs the main looper for this much of its clock. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The panel (a view in the spatial window) that holds [view]. */
    static View panelOf(View view) {
        while (((View) view.getParent().getParent()).getId() != android.R.id.content) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Activities started as the device starts them; stopAll stops them, the newest first. */
    static final class Started {
        private final List<ActivityController<?>> controllers = new ArrayList<>();

        <T extends Activity> T start(Class<T> type, Intent intent) {
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            return controller.get();
        }

        /** The device starts what an activity started: the game panel's activity, or the flat game. */
        <T extends Activity> T startStarted(Activity from, Class<T> type) {
            Intent intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("nothing started", intent);
            assertEquals(type.getName(), intent.getComponent().getClassName());
            return start(type, intent);
        }

        void stopLast() {
            controllers.get(controllers.size() - 1).pause().stop().destroy();
        }

        void stopAll() {
            for (int i = controllers.size() - 1; i >= 0; i--) {
                ActivityController<?> controller = controllers.get(i);
                if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
            }
        }
    }
}
