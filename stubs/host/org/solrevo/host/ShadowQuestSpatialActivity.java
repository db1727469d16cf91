package org.solrevo.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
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

    /** Each test is a new process: no engine lease is held or requested. */
    @Resetter
    public static void reset() {
        Engine.clearSpatialEvents();
        Class<?> lease = ReflectionHelpers.loadClass(
                QuestSpatialActivity.class.getClassLoader(), "org.solrevo.android.SdlEngineLease");
        ReflectionHelpers.setStaticField(lease, "pendingRequest", null);
        ReflectionHelpers.setStaticField(lease, "currentLease", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(lease, "LEASES")).clear();
    }
}
