package org.solrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.solrevo.host.Engine;

@RunWith(RobolectricTestRunner.class)
public class SolreVoActivityTest {
    static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = button(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void flatGameOverlayButtonsReachTheEngine() {
        ActivityController<SolreVoActivity> controller =
                Robolectric.buildActivity(SolreVoActivity.class).setup();
        SolreVoActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        assertTrue(Engine.isRunning());

        button(root, activity.getString(R.string.quest_back_label)).performClick();
        assertEquals(Arrays.asList("down 111", "up 111"), Engine.keys);

        button(root, activity.getString(R.string.quest_pan_label)).performClick();
        assertTrue(Engine.handPanMode());
        assertNotNull(button(root, activity.getString(R.string.quest_pan_label_active)));

        button(root, activity.getString(R.string.quest_saves_label)).performClick();
        assertEquals(SaveTransferActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second launch while the engine lease is held is refused and finishes at once.
        ActivityController<SolreVoActivity> duplicate =
                Robolectric.buildActivity(SolreVoActivity.class).setup();
        assertTrue(duplicate.get().isFinishing());
        duplicate.destroy();
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(Engine.isRunning());
    }
}
