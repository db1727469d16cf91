package org.solrevo.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.solrevo.android.QuestSpatialActivity;

/**
 * Engine stand-in: the natives of QuestSpatialActivity, the engine's queue of spatial events
 * (haptics and warning earcons), answered from {@link Engine}'s state.
 */
@Implements(QuestSpatialActivity.class)
public class ShadowQuestSpatialActivity extends ShadowActivity {
    @Implementation
    protected static void nativeClearQuestSpatialEvents() {
        Engine.clearSpatialEvents();
    }

    @Implementation
    protected static int nativePollQuestSpatialEvent() {
        return Engine.pollSpatialEvent();
    }

    @Resetter
    public static void reset() {
        Engine.clearSpatialEvents();
    }
}
