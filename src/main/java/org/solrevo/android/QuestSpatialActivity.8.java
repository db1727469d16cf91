/*
 * Manages the floating panels of a spatial game session: the game table, radar, sidebar, selection
 * information, toolbar, support panel and an optional faction logo. Each movable panel keeps a
 * PoseState that is sanitized, written into its entity's Transform and uniform Scale, and saved
 * through QuestSpatialPreferences with an uptime timestamp. Pose resets are debounced by per-panel
 * pending flags and run 120 ms later on the window's decor view. Teardown stops snapshots and
 * presentation work, destroys the panel entities with the game panel last, then clears every
 * cached view. A panel creation failure is settled two animation frames later from the SDL engine
 * lease state, ending in flat mode or a fatal fallback.
 */
package org.solrevo.android;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.meta.spatial.core.ComponentBase;
import com.meta.spatial.core.Entity;
import com.meta.spatial.core.Vector3;
import com.meta.spatial.isdk.IsdkGrabState;
import com.meta.spatial.isdk.IsdkGrabbable;
import com.meta.spatial.isdk.IsdkPanelResize;
import com.meta.spatial.isdk.ResizeCornerState;
import com.meta.spatial.runtime.PanelSceneObject;
import com.meta.spatial.toolkit.AppSystemActivity;
import com.meta.spatial.toolkit.Scale;
import com.meta.spatial.toolkit.Transform;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.internal.Reflection;

public final class QuestSpatialActivity extends AppSystemActivity {
    private Entity gamePanelEntity;
    private PanelSceneObject gamePanelSceneObject;
    private QuestSpatialPreferences.PoseState tablePose;
    /**
     * Uptime in milliseconds of the last table pose save, read from SystemClock.uptimeMillis() so
     * it is unaffected by wall-clock changes.
     */
    private long lastPoseSaveMillis;
    /**
     * True while a table reset is posted but has not yet run; it makes resetTablePose ignore
     * repeated requests.
     */
    private boolean tableResetPending;

    private Entity radarPanelEntity;
    private PanelSceneObject radarPanelSceneObject;
    private QuestSpatialRadarView radarPanelView;
    private QuestSpatialPreferences.PoseState radarPose;
    /**
     * Cleared during teardown together with the radar view; it is only meaningful while
     * radarPanelView exists.
     */
    private boolean radarFrameReady;
    private boolean radarPresentationReady;
    private long lastRadarPoseSaveMillis;
    private boolean radarResetPending;

    private Entity sidebarPanelEntity;
    private PanelSceneObject sidebarPanelSceneObject;
    private QuestSpatialSidebarView sidebarPanelView;
    private QuestSpatialPreferences.PoseState sidebarPose;
    private boolean sidebarPresentationReady;
    private long lastSidebarPoseSaveMillis;
    private boolean sidebarResetPending;

    private Entity selectionInfoPanelEntity;
    private PanelSceneObject selectionInfoPanelSceneObject;
    private QuestSpatialSelectionInfoView selectionInfoPanelView;
    private QuestSpatialPreferences.PoseState selectionInfoPose;
    private boolean selectionInfoPresentationReady;
    private long lastSelectionInfoPoseSaveMillis;
    private boolean selectionInfoResetPending;

    private Entity toolbarPanelEntity;
    private PanelSceneObject toolbarPanelSceneObject;
    private LinearLayout toolbarPanelView;
    private LinearLayout toolbarCoreView;
    private Button toolbarBackButton;
    private Button toolbarResetButton;
    private Button toolbarBaseButton;
    private Button toolbarPanButton;
    private Button toolbarSavesButton;
    private Button toolbarFlatButton;
    private Button toolbarSettingsButton;

    private Entity supportPanelEntity;
    private LinearLayout supportPanelView;
    private PanelSceneObject supportPanelSceneObject;
    /**
     * Reset to false in teardown, since the support panel entity it describes is destroyed there.
     */
    private boolean supportPanelOpen;

    /**
     * Cleared when panel creation fails, before the failure is resolved.
     */
    private boolean spatialGameStarted;
    /**
     * Set while a panel-failure handoff is in flight, so a second failure cannot schedule another
     * resolution; every branch that ends the handoff clears it again.
     */
    private boolean spatialFailureHandoffPending;
    /** Generation of the spatial SDL engine lease; -1 means none. */
    private long spatialLeaseGeneration = -1L;
    /** Currently displayed faction logo; 0 means no logo is shown. */
    private int displayedFaction;
    private boolean factionLogoEnabled;
    private Entity factionLogoEntity;
    /**
     * Uptime at which the logo reveal began; 0 means no reveal is running and
     * updateFactionLogoReveal does nothing.
     */
    private long factionLogoRevealStartMillis;
    /**
     * Last normalized theme pushed to the panel views, used to skip redundant updates.
     */
    private int panelFaction;
    /**
     * Volatile so that a clear by resetMovableInteractionState is visible to any thread that reads
     * the flag.
     */
    private volatile boolean spatialPanelGrabActive;

    /**
     * Normalizes the faction first, so two raw values that map to the same theme cause no work.
     * The views are updated on the UI thread, and each is null-checked because a panel may not
     * exist yet or may have been torn down by then.
     */
    private void updatePanelFaction(int faction) {
        int normalizedFaction = QuestSpatialPanelStyle.normalizedTheme(faction);
        if (panelFaction == normalizedFaction) {
            return;
        }
        panelFaction = normalizedFaction;
        runOnUiThread(() -> {
            if (radarPanelView != null) {
                radarPanelView.setFaction(normalizedFaction);
            }
            if (sidebarPanelView != null) {
                sidebarPanelView.setFaction(normalizedFaction);
            }
            if (selectionInfoPanelView != null) {
                selectionInfoPanelView.setFaction(normalizedFaction);
            }
        });
    }

    /**
     * Grows the logo with a cubic ease-out over 350 ms. For example, at 175 ms progress is 0.5,
     * eased progress is 1 - 0.5³ = 0.875, and scale is 0.98 × 0.875 + 0.02 = 0.8775. It starts at
     * 0.02 and ends at exactly 1.0.
     */
    private void updateFactionLogoReveal() {
        Entity entity = factionLogoEntity;
        if (entity == null || factionLogoRevealStartMillis == 0L) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - factionLogoRevealStartMillis;
        float progress = Math.min(1f, elapsed / 350f);
        float hardwareProgress = 1f - (float) Math.pow(1f - progress, 3d);
        float scale = 0.98f * hardwareProgress + 0.02f;
        try {
            entity.setComponent(new Scale(new Vector3(scale, scale, scale)));
            // Clearing the start time once progress reaches 1 makes later calls return early, so
            // the final scale is not rewritten.
            if (progress >= 1f) {
                factionLogoRevealStartMillis = 0L;
            }
        } catch (Throwable error) {
            // A failed reveal drops the cosmetic logo.
            destroyFactionLogo("reveal failure");
        }
    }

    /**
     * The fields are cleared before destroy is attempted, so a throwing destroy still leaves no
     * stale reference. displayedFaction returns to 0, meaning no logo is shown.
     */
    private void destroyFactionLogo(String reason) {
        Entity entity = factionLogoEntity;
        factionLogoEntity = null;
        displayedFaction = 0;
        factionLogoRevealStartMillis = 0L;
        if (entity == null) {
            return;
        }
        try {
            entity.destroy();
        } catch (Throwable error) {
            Log.w("QuestSpatial", "Q11 faction relief could not be removed during " + reason, error);
        }
    }

    /**
     * Persists the choice before acting on it, then announces the saved setting whether the logo
     * was shown or removed.
     */
    private void setFactionLogoEnabled(boolean enabled) {
        factionLogoEnabled = enabled;
        QuestSpatialPreferences.setFactionLogoVisible(this, enabled);
        if (enabled) {
            updateFactionLogoPresentation();
        } else {
            destroyFactionLogo("disabled");
        }
        announceSpatialText(R.string.quest_faction_logo_saved);
    }

    /**
     * Stops cinematic, splash, haptics, the logo, native radar and sidebar preferences, and all
     * snapshots before any entity is destroyed. The child panels are destroyed before the game
     * panel. Each entity field is nulled before its destroy call, and each destroy is wrapped
     * separately so one failure does not skip the rest.
     */
    private void destroySpatialGameEntitiesChildFirst(String reason) {
        cancelCinematicPresentation(reason);
        cancelSpatialSplash(false, reason);
        stopQuestSpatialHaptics();
        destroyFactionLogo(reason);
        setNativeSpatialRadarPreference(false);
        setNativeSpatialSidebarPreference(false);
        stopRadarSnapshot();
        stopSidebarSnapshot(true);
        stopSelectionInfoSnapshot(true);
        radarPresentationReady = false;
        sidebarPresentationReady = false;
        selectionInfoPresentationReady = false;
        Entity radar = radarPanelEntity;
        radarPanelEntity = null;
        if (radar != null) {
            try {
                radar.destroy();
            } catch (Throwable error) {
                Log.w("QuestSpatial", "Radar panel entity could not be destroyed during " + reason, error);
            }
        }
        Entity sidebar = sidebarPanelEntity;
        sidebarPanelEntity = null;
        if (sidebar != null) {
            try {
                sidebar.destroy();
            } catch (Throwable error) {
                Log.w("QuestSpatial", "Sidebar panel entity could not be destroyed during " + reason, error);
            }
        }
        Entity selectionInfo = selectionInfoPanelEntity;
        selectionInfoPanelEntity = null;
        if (selectionInfo != null) {
            try {
                selectionInfo.destroy();
            } catch (Throwable error) {
                Log.w("QuestSpatial", "Selection information panel entity could not be destroyed during " + reason, error);
            }
        }
        Entity toolbar = toolbarPanelEntity;
        toolbarPanelEntity = null;
        if (toolbar != null) {
            try {
                toolbar.destroy();
            } catch (Throwable error) {
                Log.w("QuestSpatial", "Toolbar panel entity could not be destroyed during " + reason, error);
            }
        }
        Entity support = supportPanelEntity;
        supportPanelEntity = null;
        if (support != null) {
            try {
                support.destroy();
            } catch (Throwable error) {
                Log.w("QuestSpatial", "Support panel entity could not be destroyed during " + reason, error);
            }
        }
        Entity game = gamePanelEntity;
        gamePanelEntity = null;
        if (game != null) {
            try {
                game.destroy();
            } catch (Throwable error) {
                Log.w("QuestSpatial", "Game panel entity could not be destroyed during " + reason, error);
            }
        }
        // Scene objects, views and buttons are released only after every entity is gone;
        // radarFrameReady and supportPanelOpen are reset with their panels.
        toolbarPanelSceneObject = null;
        toolbarPanelView = null;
        toolbarCoreView = null;
        toolbarBackButton = null;
        toolbarResetButton = null;
        toolbarBaseButton = null;
        toolbarPanButton = null;
        toolbarSavesButton = null;
        toolbarFlatButton = null;
        toolbarSettingsButton = null;
        gamePanelSceneObject = null;
        supportPanelSceneObject = null;
        supportPanelView = null;
        supportPanelOpen = false;
        radarPanelSceneObject = null;
        radarPanelView = null;
        radarFrameReady = false;
        sidebarPanelSceneObject = null;
        sidebarPanelView = null;
        selectionInfoPanelSceneObject = null;
        selectionInfoPanelView = null;
    }

    /**
     * Returns at once if a handoff is already pending. Otherwise it marks the game as not started
     * and defers resolution by two nested postOnAnimation calls.
     */
    private void recoverFromSpatialPanelCreationFailure(long leaseGeneration, Throwable error) {
        if (spatialFailureHandoffPending) {
            return;
        }
        spatialFailureHandoffPending = true;
        spatialGameStarted = false;

        // Resolve the failure two animation frames later.
        View repeatedFrameView = getWindow().getDecorView();
        repeatedFrameView.postOnAnimation(() ->
                repeatedFrameView.postOnAnimation(() ->
                        resolveSpatialPanelCreationFailure(leaseGeneration, error)));
    }

    /**
     * Does nothing if the activity is finishing or destroyed. A generation of -1 means no lease
     * exists, so flat mode opens directly. A successful cancelModeRequest also drops the lease and
     * opens flat mode; otherwise the lease state chooses the path.
     */
    private void resolveSpatialPanelCreationFailure(long leaseGeneration, Throwable error) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (leaseGeneration == -1L) {
            spatialFailureHandoffPending = false;
            openFlatFallback();
            return;
        }

        if (SolreVoActivity.cancelModeRequest(leaseGeneration)) {
            spatialLeaseGeneration = -1L;
            spatialFailureHandoffPending = false;
            openFlatFallback();
            return;
        }

        SdlEngineLease.State lease =
                SolreVoActivity.spatialLeaseState(leaseGeneration);
        // A missing lease or a RELEASED one leaves nothing to wait for, so the generation is reset
        // and flat mode opens.
        if (lease == null || lease == SdlEngineLease.State.RELEASED) {
            spatialLeaseGeneration = -1L;
            spatialFailureHandoffPending = false;
            openFlatFallback();
        } else if (lease == SdlEngineLease.State.REQUESTED) {
            Log.e("QuestSpatial", "Spatial lease remained REQUESTED after atomic cancel", error);
            spatialFailureHandoffPending = false;
            showFatalFallback();
        } else if (lease == SdlEngineLease.State.ACQUIRED
                || lease == SdlEngineLease.State.RUNNING
                || lease == SdlEngineLease.State.STOPPING) {
            // ACQUIRED, RUNNING and STOPPING mean the engine may still hold the lease, so flat
            // mode waits until it is released.
            awaitSpatialLeaseThenStartFlat(leaseGeneration,
                    "Spatial SDL lease did not complete after panel failure");
        } else {
            Log.e("QuestSpatial", "Unknown Spatial lease state after panel failure: " + lease, error);
            spatialFailureHandoffPending = false;
            showFatalFallback();
        }
    }

    /**
     * Asks the owning activity to finish the spatial panel, then waits up to 10 000 ms for the
     * lease release; the result is handled on the UI thread.
     */
    private void awaitSpatialLeaseThenStartFlat(long leaseGeneration, String timeoutMessage) {
        View view = getWindow().getDecorView();
        AtomicBoolean requested = new AtomicBoolean(false);
        Runnable requestOnce = () -> {
            // compareAndSet makes sure finishSpatialPanelActivity runs only once, even though both
            // the frame callback and the timer call requestOnce.
            if (requested.compareAndSet(false, true)) {
                SolreVoActivity.finishSpatialPanelActivity(leaseGeneration);
            }
        };
        // Request the finish after two frames or 250 ms, whichever comes first.
        view.postOnAnimation(() -> view.postOnAnimation(requestOnce));
        view.postDelayed(requestOnce, 250L);

        SolreVoActivity.awaitSpatialPanelRelease(leaseGeneration, 10_000L)
                .whenComplete((released, error) -> runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // Success requires no error and a released value of exactly TRUE; a null or
                    // false result takes the fatal path.
                    if (error == null && Boolean.TRUE.equals(released)) {
                        spatialLeaseGeneration = -1L;
                        spatialFailureHandoffPending = false;
                        startFlatGameAfterLease();
                    } else {
                        Log.e("QuestSpatial", timeoutMessage, error);
                        spatialFailureHandoffPending = false;
                        showFatalFallback();
                    }
                }));
    }

    /**
     * The spatial activity finishes only after the flat activity launched; on failure it stays and
     * shows the fatal fallback.
     */
    private void startFlatGameAfterLease() {
        if (startFlatActivity(new Intent(this, SolreVoActivity.class))) {
            finish();
        } else {
            Log.e("QuestSpatial", "Flat mode could not be launched after spatial handoff");
            showFatalFallback();
        }
    }

    /**
     * Falls back to the default pose when none is loaded, sanitizes it, applies it, then saves it
     * and stamps the save time. The save happens even if the game panel is absent, because
     * applyPoseToGamePanel then returns without applying.
     */
    private void applyStoredTablePose() {
        if (tablePose == null) {
            tablePose = QuestSpatialPreferences.defaultPose();
        }
        tablePose = tablePose.sanitized();
        applyPoseToGamePanel();
        QuestSpatialPreferences.savePose(this, tablePose);
        lastPoseSaveMillis = SystemClock.uptimeMillis();
        Log.i("QuestSpatial", "Q3 restored seated table pose x=" + tablePose.x
                + " y=" + tablePose.y + " z=" + tablePose.z + " scale=" + tablePose.scale);
    }

    /**
     * Copies the fields into locals before the null check, and writes the sanitized pose back so
     * tablePose is always left sanitized.
     */
    private void applyPoseToGamePanel() {
        Entity entity = gamePanelEntity;
        QuestSpatialPreferences.PoseState pose = tablePose;
        if (entity == null || pose == null) {
            return;
        }
        tablePose = pose.sanitized();
        applyPoseToMovableEntity(entity, tablePose);
    }

    /**
     * Loads the stored radar pose only on first use; later calls re-sanitize the cached pose.
     * Unlike the sidebar and selection versions, it does not save, so the radar reset path saves
     * separately.
     */
    private void applyStoredRadarPose() {
        if (radarPanelEntity == null) return;
        if (radarPose == null) {
            radarPose = QuestSpatialPreferences.loadRadarPose(this).sanitized();
        }
        radarPose = radarPose.sanitized();
        applyPoseToMovableEntity(radarPanelEntity, radarPose);
    }

    /**
     * Does nothing without an entity; otherwise it loads on first use, applies, and immediately
     * saves and stamps the sidebar pose.
     */
    private void applyStoredSidebarPose() {
        if (sidebarPanelEntity == null) return;
        if (sidebarPose == null) {
            sidebarPose = QuestSpatialPreferences.loadSidebarPose(this).sanitized();
        }
        sidebarPose = sidebarPose.sanitized();
        applyPoseToMovableEntity(sidebarPanelEntity, sidebarPose);
        QuestSpatialPreferences.saveSidebarPose(this, sidebarPose);
        lastSidebarPoseSaveMillis = SystemClock.uptimeMillis();
    }

    /**
     * Same pattern as the sidebar: lazy load, sanitize, apply, then save and stamp.
     */
    private void applyStoredSelectionInfoPose() {
        if (selectionInfoPanelEntity == null) return;
        if (selectionInfoPose == null) {
            selectionInfoPose = QuestSpatialPreferences.loadSelectionInfoPose(this).sanitized();
        }
        selectionInfoPose = selectionInfoPose.sanitized();
        applyPoseToMovableEntity(selectionInfoPanelEntity, selectionInfoPose);
        QuestSpatialPreferences.saveSelectionInfoPose(this, selectionInfoPose);
        lastSelectionInfoPoseSaveMillis = SystemClock.uptimeMillis();
    }

    /**
     * Applies a pose's transform and uniform scale to an entity, updating
     * existing components where present.
     */
    private void applyPoseToMovableEntity(Entity entity, QuestSpatialPreferences.PoseState pose) {
        if (entity == null || pose == null) {
            return;
        }
        // An existing Transform is updated in place and set again so the entity takes the change;
        // a new one is added only when none is present.
        ComponentBase transform = entity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Transform.class));
        if (transform instanceof Transform) {
            ((Transform) transform).setTransform(pose.toPose());
            entity.setComponent((Transform) transform);
        } else {
            entity.setComponent(new Transform(pose.toPose()));
        }
        // One scalar scale is used on all three axes, so panels are never stretched unevenly.
        Vector3 uniformScale = new Vector3(pose.scale, pose.scale, pose.scale);
        ComponentBase scale = entity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Scale.class));
        if (scale instanceof Scale) {
            ((Scale) scale).setScale(uniformScale);
            entity.setComponent((Scale) scale);
        } else {
            entity.setComponent(new Scale(uniformScale));
        }
    }

    /**
     * Clears the shared grab flag even when the entity is null. The grabbable is set to NotGrabbed
     * and the resize corner to NONE, each only if that component exists, so neither reports an
     * active grab or resize after a reset.
     */
    private void resetMovableInteractionState(Entity entity) {
        spatialPanelGrabActive = false;
        if (entity == null) {
            return;
        }
        ComponentBase grabbable = entity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(IsdkGrabbable.class));
        if (grabbable instanceof IsdkGrabbable) {
            ((IsdkGrabbable) grabbable).setGrabState(IsdkGrabState.NotGrabbed);
            entity.setComponent((IsdkGrabbable) grabbable);
        }
        ComponentBase resize = entity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(IsdkPanelResize.class));
        if (resize instanceof IsdkPanelResize) {
            ((IsdkPanelResize) resize).setActiveResizeCorner(ResizeCornerState.NONE);
            entity.setComponent((IsdkPanelResize) resize);
        }
    }

    /**
     * Ignores requests while a radar reset is pending. It resets after 120 ms on the decor view,
     * or at once when there is no window.
     */
    private void resetRadarPose() {
        if (radarResetPending) return;
        radarResetPending = true;
        View view = getWindow() == null ? null : getWindow().getDecorView();
        if (view != null) {
            view.postDelayed(this::performRadarPoseReset, 120L);
        } else {
            performRadarPoseReset();
        }
    }

    /**
     * Unlike the sidebar and selection resets, this one requires the radar entity; without it
     * nothing is reset or saved.
     */
    private void performRadarPoseReset() {
        radarResetPending = false;
        if (radarPanelEntity == null || isFinishing() || isDestroyed()) return;
        radarPose = QuestSpatialPreferences.defaultRadarPose();
        applyStoredRadarPose();
        resetMovableInteractionState(radarPanelEntity);
        QuestSpatialPreferences.saveRadarPose(this, radarPose);
        lastRadarPoseSaveMillis = SystemClock.uptimeMillis();
        announceSpatialText(R.string.quest_radar_pose_reset);
    }

    /**
     * Same debounce and 120 ms deferral as the radar reset, using the sidebar pending flag.
     */
    private void resetSidebarPose() {
        if (sidebarResetPending) return;
        sidebarResetPending = true;
        View view = getWindow() == null ? null : getWindow().getDecorView();
        if (view != null) {
            view.postDelayed(this::performSidebarPoseReset, 120L);
        } else {
            performSidebarPoseReset();
        }
    }

    /**
     * Same debounce and deferral pattern, keyed on the selection information pending flag.
     */
    private void resetSelectionInfoPose() {
        if (selectionInfoResetPending) return;
        selectionInfoResetPending = true;
        View view = getWindow() == null ? null : getWindow().getDecorView();
        if (view != null) {
            view.postDelayed(this::performSelectionInfoPoseReset, 120L);
        } else {
            performSelectionInfoPoseReset();
        }
    }

    /**
     * Saves the default pose even when the panel entity is absent, so the next panel created will
     * load it.
     */
    private void performSelectionInfoPoseReset() {
        selectionInfoResetPending = false;
        if (isFinishing() || isDestroyed()) return;
        selectionInfoPose = QuestSpatialPreferences.defaultSelectionInfoPose();
        if (selectionInfoPanelEntity != null) {
            applyStoredSelectionInfoPose();
            resetMovableInteractionState(selectionInfoPanelEntity);
        }
        QuestSpatialPreferences.saveSelectionInfoPose(this, selectionInfoPose);
        lastSelectionInfoPoseSaveMillis = SystemClock.uptimeMillis();
        announceSpatialText(R.string.quest_selection_info_pose_reset);
    }

    /**
     * Also cancels the sidebar view's active pointer, so a press begun before the reset does not
     * continue afterwards.
     */
    private void performSidebarPoseReset() {
        sidebarResetPending = false;
        if (isFinishing() || isDestroyed()) return;
        sidebarPose = QuestSpatialPreferences.defaultSidebarPose();
        if (sidebarPanelEntity != null) {
            applyStoredSidebarPose();
            resetMovableInteractionState(sidebarPanelEntity);
        }
        if (sidebarPanelView != null) {
            sidebarPanelView.cancelPointer();
        }
        QuestSpatialPreferences.saveSidebarPose(this, sidebarPose);
        lastSidebarPoseSaveMillis = SystemClock.uptimeMillis();
        announceSpatialText(R.string.quest_sidebar_pose_reset);
    }

    /**
     * Schedules a reset of the game panel to the default table pose,
     * ignoring repeated requests while one is pending.
     */
    private void resetTablePose() {
        // Unlike the other panel resets, a missing game panel is refused up front and logged.
        if (gamePanelEntity == null) {
            Log.w("QuestSpatial", "Reset requested before the game panel was attached");
            return;
        }
        if (tableResetPending) {
            // A reset is already scheduled.
            return;
        }
        tableResetPending = true;
        View view = getWindow() == null ? null : getWindow().getDecorView();
        if (view != null) {
            view.postDelayed(this::performTablePoseReset, 120L);
        } else {
            performTablePoseReset();
        }
    }

    /**
     * Cancels the sidebar's active pointer when the outer panel is grabbed.
     */
    private void cancelSpatialSidebarPointerForOuterGrab() {
        // Only the inner view's pointer is cancelled; if the sidebar view is absent, nothing
        // happens.
        if (sidebarPanelView != null) {
            sidebarPanelView.cancelPointer();
        }
    }

    /**
     * Rechecks the entity and the activity state, because either may have changed during the 120
     * ms delay. Any failure while applying or saving is logged rather than thrown from the posted
     * callback.
     */
    private void performTablePoseReset() {
        tableResetPending = false;
        if (gamePanelEntity == null || isFinishing() || isDestroyed()) {
            return;
        }
        try {
            tablePose = QuestSpatialPreferences.defaultPose();
            applyPoseToGamePanel();
            resetMovableInteractionState(gamePanelEntity);
            QuestSpatialPreferences.savePose(this, tablePose);
            lastPoseSaveMillis = SystemClock.uptimeMillis();
            Log.i("QuestSpatial", "Q1 table pose reset to LOCAL_FLOOR(0,1.15,+1.4)");
            announceSpatialText(R.string.quest_pose_reset);
        } catch (Throwable error) {
            Log.w("QuestSpatial", "Unable to reset the Q1 table pose", error);
        }
    }

}
