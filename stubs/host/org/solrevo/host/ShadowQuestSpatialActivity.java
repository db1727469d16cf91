package org.solrevo.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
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

    /**
     * A new process for the next test (Robolectric runs no resetter of these shadows): a fresh
     * engine, and no engine lease held or requested.
     */
    public static void reset() {
        Engine.reset();
        Engine.clearSpatialEvents();
        Class<?> lease = ReflectionHelpers.loadClass(
                QuestSpatialActivity.class.getClassLoader(), "org.solrevo.android.SdlEngineLease");
        ReflectionHelpers.setStaticField(lease, "pendingRequest", null);
        ReflectionHelpers.setStaticField(lease, "currentLease", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(lease, "LEASES")).clear();
    }
}
