/*
 * Lets the user arrange four floating panels (game table, radar, sidebar, selection info) in a
 * spatial scene, and dims the passthrough camera view while the native game presents cinematics.
 * Arrangement mode turns locomotion off, snapshots the workspace for undo and saves poses when it
 * ends. Preset layouts and undo both go through a one-at-a-time delayed path that writes the
 * stored poses, moves the entities and resets the tracking state. Passthrough dimming is a timed
 * smoothstep fade, moved forward on each presentation update, that applies a colour lookup table
 * and removes it again when dimming fails or is cancelled.
 */
package org.solrevo.android;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import com.meta.spatial.core.Entity;
import com.meta.spatial.core.Lut;
import com.meta.spatial.core.Quaternion;
import com.meta.spatial.toolkit.AppSystemActivity;
import com.meta.spatial.vr.LocomotionSystem;

public final class QuestSpatialActivity extends AppSystemActivity {
    /**
     * Turns the native presentation state into enter or restore decisions for cinematic mode, and
     * decides whether auxiliary panels may show.
     */
    private final QuestSpatialPresentationController presentationController =
            new QuestSpatialPresentationController();
    /**
     * Turns the native presentation state, plus whether the scene is usable, into DIM or RESTORE
     * decisions for the passthrough fade.
     */
    private final QuestSpatialPassthroughDimmingController passthroughDimmingController =
            new QuestSpatialPassthroughDimmingController();

    private boolean sceneReady;
    private boolean fallbackStarted;
    /**
     * Declared volatile so that writes made here are seen by other threads that read it, as with
     * arrangementWindowGrabbed and arrangementMode.
     */
    private volatile boolean spatialPanelGrabActive;
    private boolean spatialGameStarted;
    private boolean passthroughLutApplied;
    /**
     * Brightness last applied, from 0 (black) to 1 (no lookup table).
     */
    private float passthroughBrightness = 1f;
    private float passthroughFadeStartBrightness = 1f;
    private float passthroughFadeTargetBrightness = 1f;
    /**
     * Zero means no fade is running, and both the interpolation and the advance step check for it.
     */
    private long passthroughFadeStartMillis;
    private long passthroughFadeDurationMillis;
    private long lastPoseSaveMillis;
    /**
     * Poses last seen on the entities during arrangement; every programmatic move resets them to
     * the newly applied poses.
     */
    private QuestSpatialPreferences.PoseState lastObservedTablePose;
    private QuestSpatialPreferences.PoseState lastObservedRadarPose;
    private QuestSpatialPreferences.PoseState lastObservedSidebarPose;
    private QuestSpatialPreferences.PoseState lastObservedSelectionInfoPose;
    private boolean sidebarWasGrabbed;
    private boolean radarWasGrabbed;
    private boolean tableWasGrabbed;
    private boolean selectionInfoWasGrabbed;
    private Entity gamePanelEntity;
    private Entity sidebarPanelEntity;
    private Entity radarPanelEntity;
    private Entity selectionInfoPanelEntity;
    private Entity arrangementInputSource;
    /**
     * Stored poses for each panel, saved by persistWorkspaceState and used as the fallback when an
     * entity's live pose cannot be read.
     */
    private QuestSpatialPreferences.PoseState tablePose;
    private QuestSpatialPreferences.PoseState radarPose;
    private QuestSpatialPreferences.PoseState sidebarPose;
    private QuestSpatialPreferences.PoseState selectionInfoPose;
    private volatile boolean arrangementWindowGrabbed;
    private long lastSidebarPoseSaveMillis;
    private long lastRadarPoseSaveMillis;
    private long lastSelectionInfoPoseSaveMillis;
    private boolean radarDocked;
    private boolean sidebarDocked;
    private boolean selectionInfoDocked;
    /**
     * A single level of undo: a snapshot taken before arrangement or a layout, cleared once it is
     * applied.
     */
    private WorkspaceState workspaceUndo;
    /**
     * Shared by preset layouts and undo, so only one delayed workspace change can be queued at a
     * time.
     */
    private boolean workspaceLayoutPending;
    private boolean groupMovementEnabled;
    private volatile boolean arrangementMode;
    private LocomotionSystem locomotionSystem;
    private Button toolbarSettingsButton;

    /**
     * Captures undo before anything moves, so a later undo returns to the layout from before this
     * arrangement session. The observed poses are read after arrangement mode is applied to the
     * entities, and the grab flags and held adjustment are cleared, so tracking starts from a
     * clean state.
     */
    private void startArrangementMode() {
        captureWorkspaceUndo();
        arrangementMode = true;
        setSpatialLocomotionEnabled(false);
        setSelectedArrangementTarget(0);
        setDockPreviewTarget(0);
        arrangementInputSource = null;
        hideSupportPanel(false);
        applyArrangementModeToAllEntities();
        lastObservedTablePose = readEntityPose(gamePanelEntity, tablePose);
        lastObservedRadarPose = readEntityPose(radarPanelEntity, radarPose);
        lastObservedSidebarPose = readEntityPose(sidebarPanelEntity, sidebarPose);
        lastObservedSelectionInfoPose = readEntityPose(selectionInfoPanelEntity, selectionInfoPose);
        sidebarWasGrabbed = false;
        radarWasGrabbed = false;
        tableWasGrabbed = false;
        selectionInfoWasGrabbed = false;
        clearHeldWindowAdjustment();
        refreshArrangementToolbarButton();
        announceSpatialText(R.string.quest_arrange_started);
    }

    /**
     * Clears the mode and the grab flags first, then turns locomotion back on. The four save
     * timestamps are zeroed before the persist calls, so any timing those calls check starts
     * fresh. The persist calls then save the poses reached during the session.
     */
    private void finishArrangementMode() {
        arrangementMode = false;
        setSpatialLocomotionEnabled(true);
        spatialPanelGrabActive = false;
        arrangementWindowGrabbed = false;
        setDockPreviewTarget(0);
        setSelectedArrangementTarget(0);
        arrangementInputSource = null;
        clearHeldWindowAdjustment();
        applyArrangementModeToAllEntities();
        lastSidebarPoseSaveMillis = 0L;
        lastRadarPoseSaveMillis = 0L;
        lastPoseSaveMillis = 0L;
        lastSelectionInfoPoseSaveMillis = 0L;
        persistCurrentTablePoseIfNeeded();
        persistCurrentRadarPoseIfNeeded();
        persistCurrentSidebarPoseIfNeeded();
        persistCurrentSelectionInfoPoseIfNeeded();
        refreshArrangementToolbarButton();
        applyToolbarMode();
        announceSpatialText(R.string.quest_arrange_saved);
    }

    /**
     * Does nothing until a locomotion system has been assigned; any failure from the SDK is logged
     * and the mode change goes ahead.
     */
    private void setSpatialLocomotionEnabled(boolean enabled) {
        LocomotionSystem current = locomotionSystem;
        if (current == null) {
            return;
        }
        try {
            current.enableLocomotion(enabled);
            Log.i("QuestSpatial", "Meta locomotion " + (enabled ? "enabled" : "disabled")
                    + " for spatial arrangement");
        } catch (Throwable error) {
            Log.w("QuestSpatial", "Unable to change Meta locomotion state", error);
        }
    }

    /**
     * The settings button doubles as the finish control while arranging, so its label and
     * accessibility text follow arrangementMode.
     */
    private void refreshArrangementToolbarButton() {
        refreshToolbarButton(
                toolbarSettingsButton,
                arrangementMode
                        ? R.string.quest_arrange_finish
                        : R.string.quest_ui_label,
                arrangementMode
                        ? R.string.quest_arrange_finish_accessibility
                        : R.string.quest_ui_accessibility);
    }

    /**
     * Saves the choice at once and clears any dock preview, since the preview may depend on
     * whether panels move as a group.
     */
    private void setGroupMovement(boolean enabled) {
        groupMovementEnabled = enabled;
        QuestSpatialPreferences.setGroupMovementEnabled(this, enabled);
        setDockPreviewTarget(0);
        refreshArrangementHandleColors();
        renderSupportPanel();
        announceSpatialText(enabled
                ? R.string.quest_group_enabled
                : R.string.quest_group_disabled);
    }

    /**
     * Reads each live entity pose, falling back to the stored pose, and copies the group and dock
     * flags into one snapshot.
     */
    private void captureWorkspaceUndo() {
        workspaceUndo = new WorkspaceState(
                readEntityPose(gamePanelEntity, tablePose),
                readEntityPose(radarPanelEntity, radarPose),
                readEntityPose(sidebarPanelEntity, sidebarPose),
                readEntityPose(selectionInfoPanelEntity, selectionInfoPose),
                groupMovementEnabled,
                radarDocked,
                sidebarDocked,
                selectionInfoDocked);
    }

    /**
     * Ignored while another layout or undo is queued, so a double tap cannot capture a second
     * snapshot that overwrites the first. The support panel is hidden and the layout runs 120 ms
     * later on the decor view. With no window it runs at once.
     */
    private void scheduleWorkspaceLayout(final int layoutId) {
        if (workspaceLayoutPending) {
            return;
        }
        captureWorkspaceUndo();
        workspaceLayoutPending = true;
        hideSupportPanel(false);
        View decor = getWindow() == null ? null : getWindow().getDecorView();
        if (decor != null) {
            decor.postDelayed(() -> performWorkspaceLayout(layoutId), 120L);
        } else {
            performWorkspaceLayout(layoutId);
        }
    }

    /**
     * Clears the pending flag before the checks, so an early return does not block later layouts.
     * A preset always turns group movement on and docks all three auxiliary panels. After the
     * entities move, observed poses are set to the applied poses so later comparisons start from
     * the preset.
     */
    private void performWorkspaceLayout(int layoutId) {
        workspaceLayoutPending = false;
        if (gamePanelEntity == null || isFinishing() || isDestroyed()) {
            return;
        }
        QuestSpatialPreferences.WorkspaceLayout layout =
                QuestSpatialPreferences.workspaceLayout(layoutId);
        tablePose = layout.table;
        radarPose = layout.radar;
        sidebarPose = layout.sidebar;
        selectionInfoPose = layout.selectionInfo;
        groupMovementEnabled = true;
        radarDocked = true;
        sidebarDocked = true;
        selectionInfoDocked = true;
        persistWorkspaceState();
        applyPoseToGamePanel();
        applyPoseToMovableEntity(radarPanelEntity, radarPose);
        applyPoseToMovableEntity(sidebarPanelEntity, sidebarPose);
        applyPoseToMovableEntity(selectionInfoPanelEntity, selectionInfoPose);
        resetMovableInteractionState(gamePanelEntity);
        resetMovableInteractionState(radarPanelEntity);
        resetMovableInteractionState(sidebarPanelEntity);
        resetMovableInteractionState(selectionInfoPanelEntity);
        lastObservedTablePose = tablePose;
        lastObservedRadarPose = radarPose;
        lastObservedSidebarPose = sidebarPose;
        lastObservedSelectionInfoPose = selectionInfoPose;
        announceSpatialText(R.string.quest_layout_applied);
    }

    /**
     * Unlike the layout path, this does not capture a new snapshot. It only replays the existing
     * one, and does nothing when none exists or a change is already queued.
     */
    private void scheduleWorkspaceUndo() {
        if (workspaceUndo == null || workspaceLayoutPending) {
            return;
        }
        workspaceLayoutPending = true;
        hideSupportPanel(false);
        View decor = getWindow() == null ? null : getWindow().getDecorView();
        if (decor != null) {
            decor.postDelayed(this::performWorkspaceUndo, 120L);
        } else {
            performWorkspaceUndo();
        }
    }

    /**
     * The snapshot is taken and cleared before it is applied, so undo works once. A second request
     * does nothing until arrangement or a layout captures a new snapshot. Poses, group and dock
     * flags are saved, applied and tracked as in performWorkspaceLayout, and the support panel is
     * drawn again afterwards.
     */
    private void performWorkspaceUndo() {
        workspaceLayoutPending = false;
        if (workspaceUndo == null || gamePanelEntity == null || isFinishing() || isDestroyed()) {
            return;
        }
        WorkspaceState state = workspaceUndo;
        workspaceUndo = null;
        tablePose = state.table;
        radarPose = state.radar;
        sidebarPose = state.sidebar;
        selectionInfoPose = state.selectionInfo;
        groupMovementEnabled = state.groupMovement;
        radarDocked = state.radarDocked;
        sidebarDocked = state.sidebarDocked;
        selectionInfoDocked = state.selectionInfoDocked;
        persistWorkspaceState();
        applyPoseToGamePanel();
        applyPoseToMovableEntity(radarPanelEntity, radarPose);
        applyPoseToMovableEntity(sidebarPanelEntity, sidebarPose);
        applyPoseToMovableEntity(selectionInfoPanelEntity, selectionInfoPose);
        resetMovableInteractionState(gamePanelEntity);
        resetMovableInteractionState(radarPanelEntity);
        resetMovableInteractionState(sidebarPanelEntity);
        resetMovableInteractionState(selectionInfoPanelEntity);
        lastObservedTablePose = tablePose;
        lastObservedRadarPose = radarPose;
        lastObservedSidebarPose = sidebarPose;
        lastObservedSelectionInfoPose = selectionInfoPose;
        announceSpatialText(R.string.quest_layout_undone);
        renderSupportPanel();
    }

    /**
     * Writes all four poses and all four flags, so the preferences match the fields after a
     * layout, undo or recenter.
     */
    private void persistWorkspaceState() {
        QuestSpatialPreferences.savePose(this, tablePose);
        QuestSpatialPreferences.saveRadarPose(this, radarPose);
        QuestSpatialPreferences.saveSidebarPose(this, sidebarPose);
        QuestSpatialPreferences.saveSelectionInfoPose(this, selectionInfoPose);
        QuestSpatialPreferences.setGroupMovementEnabled(this, groupMovementEnabled);
        QuestSpatialPreferences.setRadarDocked(this, radarDocked);
        QuestSpatialPreferences.setSidebarDocked(this, sidebarDocked);
        QuestSpatialPreferences.setSelectionInfoDocked(this, selectionInfoDocked);
    }

    /**
     * Reads every current pose before any field changes, because followTable needs the old table
     * pose to carry each auxiliary panel along. The table goes to a fixed spot (x 0, y 1.15, z
     * 1.40) facing the default direction and keeps its scale. No undo snapshot is taken, and the
     * result is saved at the end.
     */
    private void recenterWorkspaceAfterSystemRequest() {
        if (gamePanelEntity == null || isFinishing() || isDestroyed()) {
            return;
        }
        QuestSpatialPreferences.PoseState oldTable =
                readEntityPose(gamePanelEntity, tablePose);
        // If neither the entity nor the stored pose gives a table pose, the default pose is used.
        if (oldTable == null) {
            oldTable = QuestSpatialPreferences.defaultPose();
        }
        QuestSpatialPreferences.PoseState centered =
                new QuestSpatialPreferences.PoseState(
                        0f, 1.15f, 1.40f, new Quaternion(), oldTable.scale).sanitized();
        QuestSpatialPreferences.PoseState currentRadar =
                readEntityPose(radarPanelEntity, radarPose);
        QuestSpatialPreferences.PoseState currentSidebar =
                readEntityPose(sidebarPanelEntity, sidebarPose);
        QuestSpatialPreferences.PoseState currentSelectionInfo =
                readEntityPose(selectionInfoPanelEntity, selectionInfoPose);
        radarPose = QuestSpatialWorkspace.followTable(
                oldTable, centered, currentRadar);
        sidebarPose = QuestSpatialWorkspace.followTable(
                oldTable, centered, currentSidebar);
        selectionInfoPose = QuestSpatialWorkspace.followTable(
                oldTable, centered, currentSelectionInfo);
        tablePose = centered;
        applyPoseToGamePanel();
        applyPoseToMovableEntity(radarPanelEntity, radarPose);
        applyPoseToMovableEntity(sidebarPanelEntity, sidebarPose);
        applyPoseToMovableEntity(selectionInfoPanelEntity, selectionInfoPose);
        resetMovableInteractionState(gamePanelEntity);
        resetMovableInteractionState(radarPanelEntity);
        resetMovableInteractionState(sidebarPanelEntity);
        resetMovableInteractionState(selectionInfoPanelEntity);
        lastObservedTablePose = tablePose;
        lastObservedRadarPose = radarPose;
        lastObservedSidebarPose = sidebarPose;
        lastObservedSelectionInfoPose = selectionInfoPose;
        persistWorkspaceState();
        Log.i("QuestSpatial", "Q8 user recenter aligned complete workspace to LOCAL_FLOOR origin");
    }

    /**
     * Called repeatedly. Each call also updates passthrough dimming, before the cinematic
     * decision, and returns whether cinematic presentation is active. When the game is not
     * running, has no panel, or has fallen back, any cinematic state is cancelled and false is
     * returned.
     */
    private boolean updateCinematicPresentation() {
        if (!spatialGameStarted || gamePanelEntity == null || fallbackStarted) {
            cancelCinematicPresentation("game panel unavailable");
            return false;
        }
        int state = SolreVoActivity.getQuestSpatialPresentationState();
        updateMoviePassthroughDimming(state);
        QuestSpatialPresentationController.Decision decision = presentationController.update(state);
        if (decision == QuestSpatialPresentationController.Decision.ENTER) {
            enterCinematicPresentation(state);
        } else if (decision == QuestSpatialPresentationController.Decision.RESTORE) {
            restoreCinematicPresentation("native presentation ended");
        }
        return presentationController.isCinematic();
    }

    /**
     * A DIM decision fades toward 0.35 over 220 ms, and a RESTORE decision fades back to 1 over
     * 160 ms. The running fade moves forward on every call, decision or not, so its smoothness
     * depends on how often this is called.
     */
    private void updateMoviePassthroughDimming(int nativePresentationState) {
        boolean sceneAvailable = sceneReady && !fallbackStarted
                && !isFinishing() && !isDestroyed();
        QuestSpatialPassthroughDimmingController.Decision decision =
                passthroughDimmingController.update(nativePresentationState, sceneAvailable);
        if (decision == QuestSpatialPassthroughDimmingController.Decision.DIM) {
            beginPassthroughBrightnessFade(0.35f, 220L);
            Log.i("QuestSpatial", "Quest movie passthrough dimming started");
        } else if (decision == QuestSpatialPassthroughDimmingController.Decision.RESTORE) {
            beginPassthroughBrightnessFade(1f, 160L);
            Log.i("QuestSpatial", "Quest movie passthrough brightness restoring");
        }
        advancePassthroughBrightnessFade();
    }

    /**
     * Starts from the current interpolated brightness, so reversing part way does not jump. For
     * example, a dim at its 110 ms midpoint is at 0.675, and a restore then begins there. The
     * duration is kept at least 1 ms so the interpolation never divides by zero.
     */
    private void beginPassthroughBrightnessFade(float target, long durationMillis) {
        long now = SystemClock.elapsedRealtime();
        passthroughBrightness = interpolatedPassthroughBrightness(now);
        passthroughFadeStartBrightness = passthroughBrightness;
        passthroughFadeTargetBrightness = Math.max(0f, Math.min(1f, target));
        passthroughFadeStartMillis = now;
        passthroughFadeDurationMillis = Math.max(1L, durationMillis);
    }

    /**
     * Progress is capped at 1 and eased with smoothstep. At progress 0.25 the eased value is
     * 0.0625 × 2.5 = 0.15625, so a dim from 1 toward 0.35 gives 1 − 0.65 × 0.15625 ≈ 0.898.
     */
    private float interpolatedPassthroughBrightness(long now) {
        if (passthroughFadeStartMillis == 0L) {
            return passthroughBrightness;
        }
        float progress = Math.min(1f,
                (float) (now - passthroughFadeStartMillis)
                        / Math.max(1L, passthroughFadeDurationMillis));
        // Smoothstep easing
        float eased = progress * progress * (3f - 2f * progress);
        return passthroughFadeStartBrightness
                + ((passthroughFadeTargetBrightness - passthroughFadeStartBrightness) * eased);
    }

    /**
     * Once the elapsed time reaches the duration, the value snaps exactly to the target and the
     * start time is reset to 0, which ends the fade.
     */
    private void advancePassthroughBrightnessFade() {
        if (passthroughFadeStartMillis == 0L) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        float value = interpolatedPassthroughBrightness(now);
        boolean complete = now - passthroughFadeStartMillis >= passthroughFadeDurationMillis;
        if (complete) {
            value = passthroughFadeTargetBrightness;
        }
        applyPassthroughBrightness(value);
        passthroughBrightness = value;
        if (complete) {
            passthroughFadeStartMillis = 0L;
        }
    }

    /**
     * Near-full brightness (0.995 or more) removes the lookup table rather than applying an almost
     * identical one, and clears the table only if this code applied one. Any failure from the
     * scene switches to full, undimmed passthrough.
     */
    private void applyPassthroughBrightness(float brightness) {
        try {
            if (brightness >= 0.995f) {
                if (passthroughLutApplied) {
                    getScene().setPassthroughLUT(null);
                }
                passthroughLutApplied = false;
                passthroughBrightness = 1f;
                return;
            }
            getScene().setPassthroughLUT(createBrightnessLut(brightness));
            passthroughLutApplied = true;
        } catch (Throwable error) {
            failPassthroughDimmingOpen("LUT application failure", error);
        }
    }

    /**
     * Builds a 16×16×16 table that scales every channel by the clamped brightness. Index i maps to
     * i × 17 × brightness, so at 0.35 index 15 gives round(89.25) = 89 and index 8 gives
     * round(47.6) = 48.
     */
    static Lut createBrightnessLut(float brightness) {
        float safe = Math.max(0f, Math.min(1f, brightness));
        Lut lut = new Lut(16);
        for (int blue = 0; blue < 16; ++blue) {
            for (int green = 0; green < 16; ++green) {
                for (int red = 0; red < 16; ++red) {
                    int outRed = Math.round((red * 255f / 15f) * safe);
                    int outGreen = Math.round((green * 255f / 15f) * safe);
                    int outBlue = Math.round((blue * 255f / 15f) * safe);
                    lut.setMapping(red, green, blue, outRed, outGreen, outBlue);
                }
            }
        }
        return lut;
    }

    /**
     * Resets all fade state to full brightness. The table is cleared only when the scene is ready
     * and this code applied one, and errors are logged at debug level.
     */
    private void cancelPassthroughDimming(String reason) {
        passthroughDimmingController.cancel();
        passthroughFadeStartMillis = 0L;
        passthroughBrightness = 1f;
        passthroughFadeStartBrightness = 1f;
        passthroughFadeTargetBrightness = 1f;
        try {
            if (sceneReady && passthroughLutApplied) {
                getScene().setPassthroughLUT(null);
            }
        } catch (Throwable error) {
            Log.d("QuestSpatial", "Passthrough LUT already owned by SDK teardown", error);
        }
        passthroughLutApplied = false;
        Log.i("QuestSpatial", "Quest passthrough brightness restored: " + reason);
    }

    /**
     * Unlike cancelPassthroughDimming, this always tries to clear the table, whatever sceneReady
     * and passthroughLutApplied say, and ignores a second failure. Passthrough then stays at full
     * brightness.
     */
    private void failPassthroughDimmingOpen(String reason, Throwable error) {
        passthroughDimmingController.cancel();
        passthroughFadeStartMillis = 0L;
        passthroughBrightness = 1f;
        passthroughFadeStartBrightness = 1f;
        passthroughFadeTargetBrightness = 1f;
        try {
            getScene().setPassthroughLUT(null);
        } catch (Throwable ignored) {
            // Ignored; dimming fails open.
        }
        passthroughLutApplied = false;
        Log.w("QuestSpatial", "Quest passthrough dimming failed open: " + reason, error);
    }

    /**
     * Reads the current native presentation state each call and asks the presentation controller
     * whether auxiliary panels may show.
     */
    private boolean auxiliaryPanelsAllowed() {
        return presentationController.allowsAuxiliaryPanels(
                SolreVoActivity.getQuestSpatialPresentationState());
    }
}
