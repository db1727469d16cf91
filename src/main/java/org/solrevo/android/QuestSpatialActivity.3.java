/*
 * Routes spatial pointer events to toolbar visibility and held-window scrolling, and records
 * whether the latest input came from a hand or a controller. Each poll reads at most one native
 * event, gated by the haptics policy. It turns that event into a warning earcon and a short series
 * of delayed controller pulses on the main looper. Stopping the session increments a generation
 * counter so pulses already posted become no-ops. Separate persist methods read each panel's
 * Transform and Scale, throttle reads to one per 750 ms, and save only when the pose moved beyond
 * small tolerances.
 */
package org.solrevo.android;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.meta.spatial.core.ComponentBase;
import com.meta.spatial.core.Entity;
import com.meta.spatial.core.Pose;
import com.meta.spatial.core.Vector2;
import com.meta.spatial.core.Vector3;
import com.meta.spatial.isdk.InteractionEventSourceBehavior;
import com.meta.spatial.isdk.IsdkGrabState;
import com.meta.spatial.isdk.IsdkGrabbable;
import com.meta.spatial.isdk.IsdkPanelHandleHaptics;
import com.meta.spatial.isdk.IsdkSystem;
import com.meta.spatial.runtime.PointerEvent;
import com.meta.spatial.runtime.PointerEventType;
import com.meta.spatial.runtime.SemanticType;
import com.meta.spatial.toolkit.AppSystemActivity;
import com.meta.spatial.toolkit.Controller;
import com.meta.spatial.toolkit.Scale;
import com.meta.spatial.toolkit.Transform;
import kotlin.jvm.internal.Reflection;

public final class QuestSpatialActivity extends AppSystemActivity {
    /**
     * Main-looper handler that holds every pending pulse; stopQuestSpatialHaptics empties it with
     * removeCallbacksAndMessages(null), so anything else posted here would be dropped too.
     */
    private final Handler hapticsHandler = new Handler(Looper.getMainLooper());
    private final QuestSpatialHapticsRateLimiter hapticsRateLimiter = new QuestSpatialHapticsRateLimiter();
    private final QuestSpatialWarningEarcon warningEarcon = new QuestSpatialWarningEarcon();

    private IsdkSystem isdkSystem;
    private Entity gamePanelEntity;
    private QuestSpatialPreferences.PoseState tablePose;
    private boolean spatialGameStarted;
    private boolean supportPanelOpen;
    private boolean fallbackStarted;
    private boolean questSpatialEventPollLoadWarningLogged;
    private boolean questSpatialEventClearLoadWarningLogged;
    private boolean questSpatialHapticsNativeReady = true;
    private boolean nativeQuestSpatialEventsCleared;
    private boolean hapticsSessionActive;
    /**
     * Incremented on every stop; each scheduled pulse captures the value at scheduling time and
     * skips itself if the counter has moved on since.
     */
    private long hapticsGeneration;
    private int toolbarMode = 0;
    /**
     * Starts at 1; 0 means haptics off, and setHapticsMode stores only values passed through
     * QuestSpatialHapticsPolicy.normalizedMode.
     */
    private int hapticsMode = 1;
    /**
     * Holds the controller entity from the latest pointer event, or null when that event was
     * classified as a hand; pulses target only this entity and cancel if it changes.
     */
    private Entity activeControllerSource;
    private long lastPoseSaveMillis;
    private QuestSpatialPreferences.PoseState radarPose;
    private Entity radarPanelEntity;
    private boolean radarEnabled;
    private long lastRadarPoseSaveMillis;

    private QuestSpatialPreferences.PoseState sidebarPose;
    private Entity sidebarPanelEntity;
    private long lastSidebarPoseSaveMillis;
    private boolean sidebarEnabled;
    private QuestSpatialPreferences.PoseState selectionInfoPose;
    private Entity selectionInfoPanelEntity;
    private long lastSelectionInfoPoseSaveMillis;
    private boolean selectionInfoEnabled;

    /**
     * Defaults to true, so before any hover or select arrives the input is treated as hand input.
     */
    private boolean lastInputWasHand = true;

    private void handleSpatialPointer(PointerEvent event) {
        if (isSpatialSplashBlockingGame()) {
            return;
        }
        // Recomputed on every event, scroll-only ones included, so a hand event after a controller
        // event clears the haptic target.
        Entity controllerSource = controllerPointerSource(event);
        if (controllerSource != null) {
            activeControllerSource = controllerSource;
        } else {
            activeControllerSource = null;
        }
        Vector2 scroll = event.getScrollInfo();
        // The 0.0001 threshold treats tiny values as no scroll; either axis exceeding it counts,
        // e.g. (0, 0.2) queues a vertical-only adjustment.
        boolean controllerScrolled = scroll != null
            && (Math.abs(scroll.getX()) > 0.0001F
            || Math.abs(scroll.getY()) > 0.0001F);
        if (controllerScrolled) {
            queueHeldWindowAdjustment(scroll.getX(), scroll.getY());
        }
        // Scroll-semantic events stop here, after any scroll was queued, so they neither update
        // lastInputWasHand nor reveal the toolbar.
        if (event.getSemanticType() == SemanticType.Scroll.getId()) {
            return;
        }

        int type = event.getType();
        // Only hover and select events reach the hand/controller bookkeeping; other pointer types
        // are ignored.
        if (type != PointerEventType.Hover.getId() && type != PointerEventType.Select.getId()) {
            return;
        }

        boolean handPointer = isHandPointer(event);
        lastInputWasHand = handPointer;
        if (toolbarMode == 0) {
            // Hand input keeps the toolbar visible longer than controller input.
            runOnUiThread(() -> {
                // Rechecked inside the runnable because the activity may finish or the support
                // panel may open between posting and running.
                if (!isFinishing() && !isDestroyed() && !supportPanelOpen) {
                    showToolbarCore(handPointer ? 7000L : 4000L);
                }
            });
        }
    }

    /**
     * Two-stage classification: first look for a Controller component on the event source; if that
     * lookup throws or finds none, ask ISDK whether the event is a far-field hover-and-actuate
     * signal. Returns the source entity for a controller and null otherwise, including for a null
     * event or null source.
     */
    private Entity controllerPointerSource(PointerEvent event) {
        if (event == null) return null;
        Entity source = event.getSource();
        if (source == null) return null;
        try {
            ComponentBase controller = source.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Controller.class));
            if (controller instanceof Controller) {
                return source;
            }
        } catch (Throwable ignored) {
            // ISDK classifies this event below when the component adapter is unavailable.
        }
        try {
            if (isdkSystem != null && isdkSystem.getInteractionEventSourceBehavior(event)
                == InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE) {
                return source;
            }
        } catch (Throwable ignored) {
            // Keep hand gestures on the conservative path if ISDK is not ready.
        }
        return null;
    }

    /**
     * Anything not classified as a controller, including a null event, counts as a hand pointer.
     */
    private boolean isHandPointer(PointerEvent event) {
        return controllerPointerSource(event) == null;
    }

    private void pollQuestSpatialEvents() {
        boolean missionActive = spatialGameStarted
            && SolreVoActivity.isSpatialMissionActive();
        if (!QuestSpatialHapticsPolicy.shouldPoll(hapticsMode, spatialGameStarted, missionActive,
            fallbackStarted, isFinishing() || isDestroyed())) {
            stopQuestSpatialHaptics();
            return;
        }
        // Marking the session active and the native queue dirty before the readiness check means a
        // later stop still attempts a native clear.
        hapticsSessionActive = true;
        nativeQuestSpatialEventsCleared = false;
        if (!questSpatialHapticsNativeReady) {
            return;
        }
        try {
            int event = nativePollQuestSpatialEvent();
            // Cleared after a successful poll so that a later load failure is logged once more.
            questSpatialEventPollLoadWarningLogged = false;
            dispatchQuestSpatialEvent(event, missionActive);
        } catch (UnsatisfiedLinkError e) {
            questSpatialHapticsNativeReady = true;
            // Limits the load-failure log to one entry until the next successful poll.
            if (!questSpatialEventPollLoadWarningLogged) {
                questSpatialEventPollLoadWarningLogged = true;
                Log.d("QuestSpatial", "Quest Spatial event poll is not loaded yet", e);
            }
        } catch (Throwable error) {
            Log.d("QuestSpatial", "Quest Spatial event poll failed safely", error);
        }
    }

    /**
     * The earcon sees every polled event; pulses additionally need policy approval with a
     * controller source, a positive pulse count, and acceptance by the rate limiter. Pulse i is
     * posted at i * pulseSpacingMillis, so three pulses spaced 80 ms fire at 0, 80 and 160 ms.
     */
    private void dispatchQuestSpatialEvent(int event, boolean missionActive) {
        warningEarcon.play(hapticsMode, event, spatialGameStarted, missionActive,
            hapticsSessionActive && !isFinishing() && !isDestroyed(), getScene(), gamePanelEntity,
            SystemClock.uptimeMillis());
        // Captured once so every pulse of this event targets the same controller, compared again
        // when each pulse runs.
        Entity source = activeControllerSource;
        if (!QuestSpatialHapticsPolicy.shouldPulse(hapticsMode, event, missionActive, source != null)) {
            return;
        }
        QuestSpatialHapticsPolicy.PulsePlan pulsePlan =
            QuestSpatialHapticsPolicy.pulsePlan(hapticsMode, event);
        if (pulsePlan.pulseCount <= 0
            || !hapticsRateLimiter.tryAccept(event, SystemClock.uptimeMillis())) {
            return;
        }
        // Snapshot compared inside each runnable; a stop between scheduling and running changes
        // the counter and silences the rest.
        long generation = hapticsGeneration;
        for (int pulse = 0; pulse < pulsePlan.pulseCount; pulse++) {
            final int pulseIndex = pulse;
            hapticsHandler.postDelayed(() -> {
                // Each pulse rechecks at run time, so a stop, haptics turned off, a switch to
                // another source or a hand, or the mission ending cancels the remaining pulses one
                // by one.
                if (generation != hapticsGeneration || !hapticsSessionActive
                    || hapticsMode == 0
                    || source != activeControllerSource
                    || !SolreVoActivity.isSpatialMissionActive()) {
                    return;
                }
                playControllerHaptic(source, pulseIndex, event);
            }, pulse * pulsePlan.pulseSpacingMillis);
        }
    }

    /**
     * Failures are logged with the event and pulse index instead of thrown, so one failed pulse
     * does not stop the later ones.
     */
    private void playControllerHaptic(Entity source, int pulseIndex, int event) {
        try {
            IsdkPanelHandleHaptics.INSTANCE.playSelectHapticFeedback(
                getScene().getSpatialInterface(), source);
        } catch (Throwable error) {
            Log.d("QuestSpatial", "Quest controller haptic unavailable event=" + event
                + " pulse=" + pulseIndex, error);
        }
    }

    /**
     * Runs the native clear only once until the flag is reset; on failure the flag stays false so
     * the next stop or mode change retries.
     */
    private void clearQuestSpatialEvents() {
        if (nativeQuestSpatialEventsCleared) {
            return;
        }
        try {
            nativeClearQuestSpatialEvents();
            // Set only after the native call returns normally.
            nativeQuestSpatialEventsCleared = true;
            questSpatialEventClearLoadWarningLogged = false;
        } catch (UnsatisfiedLinkError e) {
            if (!questSpatialEventClearLoadWarningLogged) {
                questSpatialEventClearLoadWarningLogged = true;
                Log.d("QuestSpatial", "Quest Spatial event clear is not loaded yet", e);
            }
        } catch (Throwable error) {
            Log.d("QuestSpatial", "Quest Spatial event clear failed safely", error);
        }
    }

    /**
     * Tears down in one pass: the session flag and generation bump guard any pulse runnable that
     * still runs, removing callbacks drops queued pulses, and the source is nulled so new pulses
     * need fresh pointer input. The native queue is cleared last.
     */
    private void stopQuestSpatialHaptics() {
        hapticsSessionActive = false;
        hapticsGeneration++;
        hapticsHandler.removeCallbacksAndMessages(null);
        hapticsRateLimiter.reset();
        warningEarcon.stop();
        activeControllerSource = null;
        clearQuestSpatialEvents();
    }

    /**
     * Normalizes before storing and persisting. Turning haptics off runs a full stop; turning them
     * on resets the rate limiter and earcon and forces a fresh native clear so events queued while
     * off are discarded. The cleared flag is reset first in both branches because
     * clearQuestSpatialEvents returns early when it is already true.
     */
    private void setHapticsMode(int mode) {
        int normalized = QuestSpatialHapticsPolicy.normalizedMode(mode);
        hapticsMode = normalized;
        QuestSpatialPreferences.setHapticsMode(this, normalized);
        if (normalized == 0) {
            // Clear every pending native action so no old event can buzz when the
            // player re-enables haptics.
            nativeQuestSpatialEventsCleared = false;
            stopQuestSpatialHaptics();
        } else {
            hapticsRateLimiter.reset();
            warningEarcon.reset();
            nativeQuestSpatialEventsCleared = false;
            clearQuestSpatialEvents();
        }
        announceSpatialText(R.string.quest_haptics_mode_saved);
    }

    /**
     * Only while the game has started. The timestamp is updated before the read, so a failed or
     * unchanged read still waits out the 750 ms interval; calls at 0, 500 and 800 ms read only at
     * 0 and 800. Scale comes from the X component, defaulting to 1 when the component or its value
     * is missing.
     */
    private void persistCurrentTablePoseIfNeeded() {
        if (gamePanelEntity == null || !spatialGameStarted) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now - lastPoseSaveMillis < 750L) {
            return;
        }
        lastPoseSaveMillis = now;
        try {
            ComponentBase transformComponent = gamePanelEntity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Transform.class));
            if (!(transformComponent instanceof Transform)) {
                return;
            }
            Pose pose = ((Transform) transformComponent).getTransform();
            float scale = 1f;
            ComponentBase scaleComponent = gamePanelEntity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Scale.class));
            if (scaleComponent instanceof Scale) {
                Vector3 value = ((Scale) scaleComponent).getScale();
                scale = value == null ? 1f : value.getX();
            }
            QuestSpatialPreferences.PoseState current =
                new QuestSpatialPreferences.PoseState(pose, scale).sanitized();
            // Writes only when the pose changed beyond samePose tolerances or nothing is cached
            // yet, so a still panel causes no preference writes.
            if (tablePose == null || !samePose(tablePose, current)) {
                tablePose = current;
                QuestSpatialPreferences.savePose(this, current);
            }
        } catch (Throwable error) {
            // The Q3 panel may be between scene states; ignore one persistence frame only.
            Log.d("QuestSpatial", "Q3 table pose is temporarily unavailable", error);
        }
    }

    /**
     * Same throttle, compare and save steps as the table pose, applied to the radar panel only
     * while it is enabled. Its own timestamp keeps one panel's reads from delaying another's.
     */
    private void persistCurrentRadarPoseIfNeeded() {
        if (radarPanelEntity == null || !radarEnabled) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now - lastRadarPoseSaveMillis < 750L) {
            return;
        }
        lastRadarPoseSaveMillis = now;
        try {
            ComponentBase transformComponent = radarPanelEntity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Transform.class));
            if (!(transformComponent instanceof Transform)) {
                return;
            }
            Pose pose = ((Transform) transformComponent).getTransform();
            float scale = 1f;
            ComponentBase scaleComponent = radarPanelEntity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Scale.class));
            if (scaleComponent instanceof Scale) {
                Vector3 value = ((Scale) scaleComponent).getScale();
                scale = value == null ? 1f : value.getX();
            }
            QuestSpatialPreferences.PoseState current =
                new QuestSpatialPreferences.PoseState(pose, scale).sanitized();
            // The cached radarPose is replaced only together with a save, so it always matches the
            // last value written.
            if (radarPose == null || !samePose(radarPose, current)) {
                radarPose = current;
                QuestSpatialPreferences.saveRadarPose(this, current);
            }
        } catch (Throwable error) {
            Log.d("QuestSpatial", "Q4 radar pose is temporarily unavailable", error);
        }
    }

    /**
     * Same throttle, compare and save steps for the sidebar panel, run only while the sidebar is
     * enabled, with its own timestamp and cached pose.
     */
    private void persistCurrentSidebarPoseIfNeeded() {
        if (sidebarPanelEntity == null || !sidebarEnabled) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now - lastSidebarPoseSaveMillis < 750L) {
            return;
        }
        lastSidebarPoseSaveMillis = now;
        try {
            ComponentBase transformComponent = sidebarPanelEntity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Transform.class));
            if (!(transformComponent instanceof Transform)) {
                return;
            }
            Pose pose = ((Transform) transformComponent).getTransform();
            float scale = 1f;
            ComponentBase scaleComponent = sidebarPanelEntity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Scale.class));
            if (scaleComponent instanceof Scale) {
                Vector3 value = ((Scale) scaleComponent).getScale();
                scale = value == null ? 1f : value.getX();
            }
            QuestSpatialPreferences.PoseState current =
                new QuestSpatialPreferences.PoseState(pose, scale).sanitized();
            if (sidebarPose == null || !samePose(sidebarPose, current)) {
                sidebarPose = current;
                QuestSpatialPreferences.saveSidebarPose(this, current);
            }
        } catch (Throwable error) {
            Log.d("QuestSpatial", "Q7 sidebar pose is temporarily unavailable", error);
        }
    }

    /**
     * Same throttle, compare and save steps for the selection-info panel, run only while it is
     * enabled, with its own timestamp and cached pose.
     */
    private void persistCurrentSelectionInfoPoseIfNeeded() {
        if (selectionInfoPanelEntity == null || !selectionInfoEnabled) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now - lastSelectionInfoPoseSaveMillis < 750L) {
            return;
        }
        lastSelectionInfoPoseSaveMillis = now;
        try {
            ComponentBase transformComponent = selectionInfoPanelEntity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Transform.class));
            if (!(transformComponent instanceof Transform)) {
                return;
            }
            Pose pose = ((Transform) transformComponent).getTransform();
            float scale = 1f;
            ComponentBase scaleComponent = selectionInfoPanelEntity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Scale.class));
            if (scaleComponent instanceof Scale) {
                Vector3 value = ((Scale) scaleComponent).getScale();
                scale = value == null ? 1f : value.getX();
            }
            QuestSpatialPreferences.PoseState current =
                new QuestSpatialPreferences.PoseState(pose, scale).sanitized();
            if (selectionInfoPose == null || !samePose(selectionInfoPose, current)) {
                selectionInfoPose = current;
                QuestSpatialPreferences.saveSelectionInfoPose(this, current);
            }
        } catch (Throwable error) {
            Log.d("QuestSpatial", "Q9 selection information pose is temporarily unavailable", error);
        }
    }

    /**
     * Tolerances are 0.0005 per position axis, 0.002 on scale and 0.25 degrees of rotation; an x
     * difference of 0.0004 counts as the same pose, 0.001 as a change. A null on either side
     * counts as different, so the first pose always saves.
     */
    private static boolean samePose(QuestSpatialPreferences.PoseState a,
                                    QuestSpatialPreferences.PoseState b) {
        if (a == null || b == null) {
            return false;
        }
        return Math.abs(a.x - b.x) < 0.0005F
            && Math.abs(a.y - b.y) < 0.0005F
            && Math.abs(a.z - b.z) < 0.0005F
            && Math.abs(a.scale - b.scale) < 0.002F
            && a.rotation.isWithinAngleDegrees(b.rotation, 0.25F);
    }

    /**
     * Unlike the persist methods, a missing scale keeps the fallback's scale, or 1 without a
     * fallback. A null entity, a missing transform or any lookup failure returns the fallback
     * object itself, not sanitized.
     */
    private QuestSpatialPreferences.PoseState readEntityPose(Entity entity,
                                                            QuestSpatialPreferences.PoseState fallback) {
        if (entity == null) {
            return fallback;
        }
        try {
            ComponentBase transformComponent = entity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Transform.class));
            if (!(transformComponent instanceof Transform)) {
                return fallback;
            }
            float scale = fallback == null ? 1f : fallback.scale;
            ComponentBase scaleComponent = entity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Scale.class));
            if (scaleComponent instanceof Scale) {
                Vector3 value = ((Scale) scaleComponent).getScale();
                scale = value == null ? scale : value.getX();
            }
            return new QuestSpatialPreferences.PoseState(
                ((Transform) transformComponent).getTransform(), scale).sanitized();
        } catch (Throwable error) {
            return fallback;
        }
    }

    /**
     * True only when an IsdkGrabbable component reports Grabbed; a missing component or a failed
     * lookup counts as not grabbed.
     */
    private boolean isEntityGrabbed(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            ComponentBase grabbable = entity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(IsdkGrabbable.class));
            return grabbable instanceof IsdkGrabbable
                && ((IsdkGrabbable) grabbable).getGrabState() == IsdkGrabState.Grabbed;
        } catch (Throwable error) {
            return false;
        }
    }

}
