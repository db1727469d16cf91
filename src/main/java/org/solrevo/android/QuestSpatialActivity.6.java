/*
 * Hosts the game's spatial shell, in which the SDL game panel sits among launcher, splash,
 * toolbar, support, radar, sidebar and selection-info panels, each held as a scene object and an
 * entity. updateMissionPanelVisibility polls whether a mission is live and, from that, shows or
 * hides the tactical panels and starts or stops their snapshots. A cinematic presentation
 * snapshots the whole workspace, centres the game panel alone, and later restores the snapshot
 * exactly. cancelCinematicPresentation does that restore only when the presentation controller
 * asks for it. onPause takes that restoring route; onDestroy drops the snapshot without restoring,
 * saves poses only when the live layout is the user's own, and nulls every panel reference.
 */
package org.solrevo.android;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.meta.spatial.core.Entity;
import com.meta.spatial.core.Pose;
import com.meta.spatial.core.Quaternion;
import com.meta.spatial.core.Vector3;
import com.meta.spatial.isdk.IsdkInputListenerSystem;
import com.meta.spatial.isdk.IsdkSystem;
import com.meta.spatial.runtime.PanelSceneObject;
import com.meta.spatial.runtime.PointerEvent;
import com.meta.spatial.toolkit.AppSystemActivity;
import com.meta.spatial.toolkit.DpPerMeterDisplayOptions;
import com.meta.spatial.toolkit.EntityExtensionsKt;
import com.meta.spatial.toolkit.PanelInputOptions;
import com.meta.spatial.toolkit.PanelSettings;
import com.meta.spatial.toolkit.PanelStyleOptions;
import com.meta.spatial.toolkit.QuadShapeOptions;
import com.meta.spatial.toolkit.Transform;
import com.meta.spatial.toolkit.UIPanelRenderOptions;
import com.meta.spatial.toolkit.UIPanelSettings;
import com.meta.spatial.vr.LocomotionSystem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Reflection;

import org.libsdl.app.SDLActivity;

public final class QuestSpatialActivity extends AppSystemActivity {
    /**
     * Volatile, so a write from one thread is seen by readers on another. While true, locomotion
     * is switched off, because every call site passes !arrangementMode to
     * setSpatialLocomotionEnabled.
     */
    private volatile boolean arrangementMode;
    /**
     * Each saved pose is the fallback that readEntityPose gets for its panel. Its lastObserved
     * twin is reset to the restored pose when a cinematic presentation ends.
     */
    private QuestSpatialPreferences.PoseState tablePose;
    private QuestSpatialPreferences.PoseState lastObservedTablePose;
    private QuestSpatialPreferences.PoseState radarPose;
    private QuestSpatialPreferences.PoseState lastObservedRadarPose;
    private QuestSpatialPreferences.PoseState sidebarPose;
    private QuestSpatialPreferences.PoseState lastObservedSidebarPose;
    private QuestSpatialPreferences.PoseState selectionInfoPose;
    private QuestSpatialPreferences.PoseState lastObservedSelectionInfoPose;
    /**
     * onDestroy sets each of these to 0 just before the matching persist call.
     */
    private long lastPoseSaveMillis;
    private long lastRadarPoseSaveMillis;
    private long lastSidebarPoseSaveMillis;
    private long lastSelectionInfoPoseSaveMillis;
    // Workspace captured on cinematic entry; restored when the presentation is cancelled.
    private CinematicWorkspaceSnapshot cinematicWorkspaceSnapshot;
    /**
     * Decides what Back does, is required before any mission counts as active, and is required for
     * the pose save in onDestroy.
     */
    private boolean spatialGameStarted;
    /**
     * While true, both back-press paths swallow the event and do nothing.
     */
    private boolean spatialFailureHandoffPending;
    /**
     * -1 means no lease. onDestroy hands the value to cancelModeRequest and then resets it to -1.
     */
    private long spatialLeaseGeneration = -1L;
    private BroadcastReceiver spatialActionReceiver;
    private IsdkSystem isdkSystem;
    private LocomotionSystem locomotionSystem;
    /**
     * Passed to the toolbar policy, so it affects whether the toolbar panel is shown.
     */
    private boolean fallbackStarted;
    /**
     * While open, the toolbar auto-hide is skipped, and the snapshot records the sidebar as
     * hidden.
     */
    private boolean supportPanelOpen;
    private boolean radarEnabled;
    private boolean sidebarEnabled;
    private boolean radarPresentationReady;
    private boolean radarFrameReady;
    private boolean sidebarPresentationReady;
    private boolean selectionInfoEnabled;
    private boolean selectionInfoPresentationReady;
    /**
     * The last mission state computed, compared with the new one to find transitions. Cinematic
     * snapshot and restore also read it.
     */
    private boolean lastMissionPresentationActive;

    private PanelSceneObject launcherPanelSceneObject;
    private Entity launcherPanelEntity;
    private LinearLayout launcherPanelView;

    private PanelSceneObject splashPanelSceneObject;
    private Entity splashPanelEntity;
    private ImageView splashPanelView;
    private final QuestSpatialSplashController splashController =
            new QuestSpatialSplashController();
    /**
     * cancel() returns a Decision, and only RESTORE leads to the workspace being put back.
     */
    private final QuestSpatialPresentationController presentationController =
            new QuestSpatialPresentationController();
    private final QuestSpatialPassthroughDimmingController passthroughDimmingController =
            new QuestSpatialPassthroughDimmingController();
    /**
     * Fade bookkeeping. Teardown returns every brightness to 1.0 and clears the LUT flag without
     * running a fade.
     */
    private long passthroughFadeStartMillis;
    private float passthroughBrightness = 1.0f;
    private float passthroughFadeStartBrightness = 1.0f;
    private float passthroughFadeTargetBrightness = 1.0f;
    private boolean passthroughLutApplied;
    /**
     * Bound to the main looper, so the splash evaluation always runs on the UI thread. Its
     * runnable is removed in onPause and in onDestroy.
     */
    private final Handler splashHandler = new Handler(Looper.getMainLooper());
    private final Runnable splashTransitionRunnable = this::evaluateSpatialSplashTransition;

    private PanelSceneObject gamePanelSceneObject;
    private Entity gamePanelEntity;

    private PanelSceneObject toolbarPanelSceneObject;
    private Entity toolbarPanelEntity;
    private LinearLayout toolbarPanelView;
    private LinearLayout toolbarCoreView;
    private Button toolbarBackButton;
    private Button toolbarResetButton;
    private Button toolbarBaseButton;
    private Button toolbarPanButton;
    private Button toolbarSavesButton;
    private Button toolbarFlatButton;
    private Button toolbarSettingsButton;

    private PanelSceneObject supportPanelSceneObject;
    private Entity supportPanelEntity;
    private LinearLayout supportPanelView;

    private PanelSceneObject radarPanelSceneObject;
    private Entity radarPanelEntity;
    private QuestSpatialRadarView radarPanelView;

    private PanelSceneObject sidebarPanelSceneObject;
    private Entity sidebarPanelEntity;
    private QuestSpatialSidebarView sidebarPanelView;

    private PanelSceneObject selectionInfoPanelSceneObject;
    private Entity selectionInfoPanelEntity;
    private QuestSpatialSelectionInfoView selectionInfoPanelView;

    /**
     * Both scroll hooks feed queueHeldWindowAdjustment. They are held in fields so that the object
     * registered is the same object later passed to the clear calls in onDestroy.
     */
    private final SolreVoActivity.SpatialWindowScrollListener spatialWindowScrollListener =
            this::queueHeldWindowAdjustment;
    private final SDLActivity.QuestPanelScrollInterceptor sdlWindowScrollInterceptor =
            this::queueHeldWindowAdjustment;
    /**
     * Posted on the decor view. When it fires it only hides the core if toolbarMode is 0 and the
     * support panel is closed, so a later mode change or an open support panel cancels the hide.
     */
    private final Runnable toolbarHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (toolbarMode == 0 && !supportPanelOpen) {
                hideToolbarCore();
            }
        }
    };

    /**
     * Null events are dropped. Unit.INSTANCE is returned because a Kotlin Function1 with a Unit
     * result must return it.
     */
    private final Function1<PointerEvent, Unit> spatialPointerObserver = new Function1<PointerEvent, Unit>() {
        @Override
        public Unit invoke(PointerEvent event) {
            if (event != null) {
                handleSpatialPointer(event);
            }
            return Unit.INSTANCE;
        }
    };


    // Keep all game/radar/sidebar/selection-info/toolbar objects alive. Snapshot
    // every observed workspace pose first so restoration is exact, not hardcoded.
    private void enterCinematicPresentation(int previousState) {
        // An existing snapshot means a presentation is already active. Re-entering would overwrite
        // the saved workspace with the centred cinematic poses, so it returns. Without a game
        // panel there is nothing to centre.
        if (cinematicWorkspaceSnapshot != null || gamePanelEntity == null) {
            return;
        }
        // Reads the live pose, falling back to the stored tablePose. If both are missing it uses
        // the default pose, so the scale used below is always defined.
        QuestSpatialPreferences.PoseState normalGamePose = readEntityPose(gamePanelEntity, tablePose);
        if (normalGamePose == null) {
            normalGamePose = QuestSpatialPreferences.defaultPose();
        }
        // Each visibility flag repeats the rule the live code uses, for example the sidebar
        // counting as hidden while the support panel is open. This way, restore shows exactly what
        // was on screen.
        cinematicWorkspaceSnapshot = new CinematicWorkspaceSnapshot(
                normalGamePose,
                readEntityPose(radarPanelEntity, radarPose),
                readEntityPose(sidebarPanelEntity, sidebarPose),
                readEntityPose(selectionInfoPanelEntity, selectionInfoPose),
                radarPanelSceneObject != null
                        && QuestSpatialRadarPolicy.shouldShowPanel(
                                radarEnabled, lastMissionPresentationActive),
                sidebarPanelSceneObject != null
                        && sidebarEnabled
                        && sidebarPresentationReady
                        && !supportPanelOpen,
                selectionInfoPanelSceneObject != null
                        && selectionInfoEnabled
                        && selectionInfoPresentationReady,
                toolbarCoreView != null && toolbarCoreView.getVisibility() == View.VISIBLE,
                supportPanelOpen && supportPanelSceneObject != null,
                arrangementMode);

        // Cancels a pending toolbar auto-hide so it cannot fire while the presentation runs.
        View decor = getWindow() == null ? null : getWindow().getDecorView();
        if (decor != null) {
            decor.removeCallbacks(toolbarHideRunnable);
        }

        // Stops feedback and the panel snapshots, and leaves arrangement mode, so the user can
        // move freely and no held resize acts on the centred panel.
        stopQuestSpatialHaptics();
        stopRadarSnapshot();
        stopSidebarSnapshot(false);
        stopSelectionInfoSnapshot(false);
        arrangementMode = false;
        applyArrangementModeToAllEntities();
        setSpatialLocomotionEnabled(true);
        clearHeldWindowAdjustment();

        // The panel is centred at x 0, 1.15 m up and 1.40 m out, the same spot as the splash, with
        // identity rotation. Its scale is at least 1.20: a normal scale of 1.0 becomes 1.20, while
        // 1.5 stays 1.5.
        QuestSpatialPreferences.PoseState cinematicPose =
                new QuestSpatialPreferences.PoseState(
                        0.0f, 1.15f, 1.40f, new Quaternion(),
                        Math.max(1.20f, normalGamePose.scale)).sanitized();
        applyPoseToMovableEntity(gamePanelEntity, cinematicPose);
        // Resets interaction state after the move so a grab in progress cannot drag the panel off
        // its cinematic pose.
        resetMovableInteractionState(gamePanelEntity);

        // Only the game panel stays visible. The others are hidden but not destroyed, so restore
        // can show them again.
        if (gamePanelSceneObject != null) {
            gamePanelSceneObject.setIsVisible(true);
        }
        if (toolbarPanelSceneObject != null) {
            toolbarPanelSceneObject.setIsVisible(false);
        }
        if (radarPanelSceneObject != null) {
            radarPanelSceneObject.setIsVisible(false);
        }
        if (sidebarPanelSceneObject != null) {
            sidebarPanelSceneObject.setIsVisible(false);
        }
        if (selectionInfoPanelSceneObject != null) {
            selectionInfoPanelSceneObject.setIsVisible(false);
        }
        if (supportPanelSceneObject != null) {
            supportPanelSceneObject.setIsVisible(false);
        }

        destroyFactionLogo("cinematic presentation");
        Log.i("QuestSpatial", "Phase 4 presentation entered state=" + previousState
                + "; single SDL panel centered at scale=" + cinematicPose.scale);
    }

    private void restoreCinematicPresentation(String reason) {
        // The snapshot is read and cleared first, so it is restored at most once, and a second
        // call returns early.
        CinematicWorkspaceSnapshot snapshot = cinematicWorkspaceSnapshot;
        cinematicWorkspaceSnapshot = null;
        if (snapshot == null) {
            return;
        }

        // Poses go back before visibility changes, so no panel is seen at its cinematic or stale
        // position.
        applyPoseToMovableEntity(gamePanelEntity, snapshot.table);
        applyPoseToMovableEntity(radarPanelEntity, snapshot.radar);
        applyPoseToMovableEntity(sidebarPanelEntity, snapshot.sidebar);
        applyPoseToMovableEntity(selectionInfoPanelEntity, snapshot.selectionInfo);
        resetMovableInteractionState(gamePanelEntity);
        resetMovableInteractionState(radarPanelEntity);
        resetMovableInteractionState(sidebarPanelEntity);
        resetMovableInteractionState(selectionInfoPanelEntity);

        if (gamePanelSceneObject != null) {
            gamePanelSceneObject.setIsVisible(true);
        }
        if (radarPanelSceneObject != null) {
            radarPanelSceneObject.setIsVisible(snapshot.radarVisible);
        }
        if (sidebarPanelSceneObject != null) {
            sidebarPanelSceneObject.setIsVisible(snapshot.sidebarVisible);
        }
        if (selectionInfoPanelSceneObject != null) {
            selectionInfoPanelSceneObject.setIsVisible(snapshot.selectionInfoVisible);
        }
        if (supportPanelSceneObject != null) {
            supportPanelSceneObject.setIsVisible(snapshot.supportVisible);
        }

        // A delay of 0 shows the core at once, matching how it looked on entry.
        if (snapshot.toolbarCoreVisible) {
            showToolbarCore(0L);
        } else {
            hideToolbarCore();
        }
        // The toolbar panel is re-evaluated against the current mission state, not the snapshot,
        // because the mission may have ended during the presentation.
        updateTacticalToolbarVisibility(lastMissionPresentationActive);
        arrangementMode = snapshot.arrangementMode;
        applyArrangementModeToAllEntities();
        // Locomotion follows the restored arrangement flag: it is off while arranging and on
        // otherwise.
        setSpatialLocomotionEnabled(!arrangementMode);
        refreshArrangementToolbarButton();

        // The restored poses become the new observed baseline, so the layout is treated as the
        // user's own once more.
        lastObservedTablePose = snapshot.table;
        lastObservedRadarPose = snapshot.radar;
        lastObservedSidebarPose = snapshot.sidebar;
        lastObservedSelectionInfoPose = snapshot.selectionInfo;
        Log.i("QuestSpatial", "Phase 4 presentation restored exact workspace: " + reason);
    }

    private void cancelCinematicPresentation(String reason) {
        // Dimming is always cancelled. The workspace is restored only when the controller reports
        // that a presentation needs it.
        cancelPassthroughDimming(reason);
        if (presentationController.cancel()
                == QuestSpatialPresentationController.Decision.RESTORE) {
            restoreCinematicPresentation(reason);
        }
    }

    // Drops the cinematic state without restoring any panel; reports whether it was active.
    private boolean abandonCinematicPresentationForTeardown() {
        // Computed before the cancel and the clear below, which erase the evidence. onDestroy uses
        // the result to avoid saving the centred cinematic poses as the user's layout.
        boolean wasActive = cinematicWorkspaceSnapshot != null
                || presentationController.isCinematic();
        abandonPassthroughDimmingForTeardown();
        presentationController.cancel();
        cinematicWorkspaceSnapshot = null;
        return wasActive;
    }

    private void abandonPassthroughDimmingForTeardown() {
        passthroughDimmingController.cancel();
        passthroughFadeStartMillis = 0L;
        passthroughBrightness = 1.0f;
        passthroughFadeStartBrightness = 1.0f;
        passthroughFadeTargetBrightness = 1.0f;
        passthroughLutApplied = false;
    }

    private void updateMissionPanelVisibility() {
        // A mission counts only after the spatial game has started.
        boolean missionActive = spatialGameStarted
                && SolreVoActivity.isSpatialMissionActive();
        // Found before the field is overwritten, so entering or leaving a mission is seen exactly
        // once.
        boolean changed = missionActive != lastMissionPresentationActive;
        lastMissionPresentationActive = missionActive;
        updateTacticalToolbarVisibility(missionActive);
        if (radarPanelSceneObject != null) {
            radarPanelSceneObject.setIsVisible(
                    QuestSpatialRadarPolicy.shouldShowPanel(radarEnabled, missionActive));
        }
        // When no mission is live, every snapshot stops. The true argument is the same one onPause
        // and onDestroy pass.
        if (!missionActive) {
            stopRadarSnapshot();
            stopSidebarSnapshot(true);
            stopSelectionInfoSnapshot(true);
        } else {
            updateRadarSnapshot();
            if (radarPresentationReady) {
                applyRadarPresentationIfReady();
            }
            // A value of 0 means no feedback is pending. Anything else is handed to the radar view
            // once, since the feedback is consumed here.
            int radarFeedback = SolreVoActivity.consumeSpatialRadarFeedback();
            if (radarFeedback != 0 && radarPanelView != null) {
                radarPanelView.showCommandFeedback(radarFeedback);
            }
            updateSidebarSnapshot();
            if (sidebarPresentationReady && sidebarPanelSceneObject != null) {
                sidebarPanelSceneObject.setIsVisible(true);
            }

            // The selection-info panel is created lazily the first time the policy allows it. The
            // null-entity check stops a second entity from being made on later polls.
            boolean selectionInfoAvailable =
                    QuestSpatialSelectionInfoPolicy.shouldOwnConsole(
                            missionActive, selectionInfoEnabled, gamePanelEntity != null)
                    && selectionInfoPanelEntity == null;
            if (selectionInfoAvailable) {
                createSelectionInfoPanelEntity();
            }
            updateSelectionInfoSnapshot();
            if (selectionInfoPresentationReady) {
                applySelectionInfoPresentationIfReady();
            }
        }
        // These hides apply only outside a mission. During a mission the sidebar is only ever
        // shown here, once its presentation is ready.
        if (sidebarPanelSceneObject != null && !missionActive) {
            sidebarPanelSceneObject.setIsVisible(false);
        }
        if (selectionInfoPanelSceneObject != null && !missionActive) {
            selectionInfoPanelSceneObject.setIsVisible(false);
        }
        // Toolbar mode is applied only when a mission begins, not on every poll.
        if (changed) {
            if (missionActive) {
                applyToolbarMode();
            }
            Log.i("QuestSpatial", "Q9 mission presentation active=" + missionActive);
        }
    }

    private void updateTacticalToolbarVisibility(boolean missionActive) {
        if (toolbarPanelSceneObject == null) {
            return;
        }
        // The policy weighs mission state against splash, cinematic and fallback state. As a
        // result, the toolbar can be hidden even during a mission.
        toolbarPanelSceneObject.setIsVisible(QuestSpatialToolbarPolicy.shouldShowPanel(
                missionActive, isSpatialSplashBlockingGame(),
                presentationController.isCinematic(), fallbackStarted));
        // When no mission is live, a pending auto-hide is cancelled so it cannot act on a toolbar
        // the policy already manages.
        if (!missionActive) {
            View decor = getWindow() == null ? null : getWindow().getDecorView();
            if (decor != null) {
                decor.removeCallbacks(toolbarHideRunnable);
            }
        }
    }

    private boolean configureSpatialPanelInputArbitration() {
        try {
            // The input listener system is the one system required. Without it the method returns
            // false, and no arbitration or pointer observer is installed.
            IsdkInputListenerSystem inputSystem =
                    (IsdkInputListenerSystem) getSystemManager().tryFindSystem(
                            Reflection.getOrCreateKotlinClass(IsdkInputListenerSystem.class));
            if (inputSystem == null) {
                Log.e("QuestSpatial", "ISDK input listener system is unavailable; spatial panel grab gate is blocked");
                return false;
            }
            inputSystem.setInputListener(spatialPanelInputArbiter);

            // The pointer observer and locomotion are optional: a missing IsdkSystem only skips
            // the observer.
            isdkSystem = (IsdkSystem) getSystemManager().tryFindSystem(
                    Reflection.getOrCreateKotlinClass(IsdkSystem.class));
            if (isdkSystem != null) {
                isdkSystem.registerObserver(spatialPointerObserver);
            }
            locomotionSystem = (LocomotionSystem) getSystemManager().tryFindSystem(
                    Reflection.getOrCreateKotlinClass(LocomotionSystem.class));
            // Applies the current arrangement state now that the locomotion system is known.
            setSpatialLocomotionEnabled(!arrangementMode);
            Log.i("QuestSpatial", "Q1/Q4 ISDK grab/select arbitration enabled; Q3 source observer=" + (isdkSystem != null));
            return true;
        } catch (Throwable t) {
            Log.e("QuestSpatial", "Unable to install Q1 ISDK grab/select arbitration", t);
            return false;
        }
    }


    @Override
    public void onBackPressed() {
        if (spatialFailureHandoffPending) {
            return;
        }
        if (spatialGameStarted) {
            requestFlatHandoff();
        } else {
            openFlatFallback();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (spatialFailureHandoffPending) {
                return true;
            }
            if (spatialGameStarted) {
                requestFlatHandoff();
            } else {
                openFlatFallback();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        splashHandler.removeCallbacks(splashTransitionRunnable);
        cancelCinematicPresentation("Home/pause interruption");
        stopQuestSpatialHaptics();
        stopRadarSnapshot();
        stopSidebarSnapshot(true);
        stopSelectionInfoSnapshot(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isSpatialSplashBlockingGame()) {
            scheduleSpatialSplashEvaluation();
        }
        setSpatialLocomotionEnabled(!arrangementMode);
        if (radarEnabled && getWindow() != null) {
            getWindow().getDecorView().post(this::updateRadarSnapshot);
        }
        if (sidebarEnabled && getWindow() != null) {
            getWindow().getDecorView().post(this::updateSidebarSnapshot);
        }
        if (selectionInfoEnabled && getWindow() != null) {
            getWindow().getDecorView().post(this::updateSelectionInfoSnapshot);
        }
    }

    @Override
    protected void onDestroy() {
        boolean splashWasActive = isSpatialSplashBlockingGame();
        boolean cinematicWasActive = abandonCinematicPresentationForTeardown();
        SolreVoActivity.cancelModeRequest(spatialLeaseGeneration);
        splashHandler.removeCallbacks(splashTransitionRunnable);
        splashController.cancel();
        SolreVoActivity.clearSpatialWindowScrollListener(spatialWindowScrollListener);
        SDLActivity.clearQuestPanelScrollInterceptor(sdlWindowScrollInterceptor);
        setNativeSpatialRadarPreference(false);
        setNativeSpatialSidebarPreference(false);
        stopQuestSpatialHaptics();
        stopRadarSnapshot();
        stopSidebarSnapshot(true);
        stopSelectionInfoSnapshot(true);
        // Each save time is set to 0 just before its matching persist call, and only for a started
        // game.
        if (spatialGameStarted && !splashWasActive && !cinematicWasActive) {
            lastPoseSaveMillis = 0L;
            persistCurrentTablePoseIfNeeded();
            lastRadarPoseSaveMillis = 0L;
            persistCurrentRadarPoseIfNeeded();
            lastSidebarPoseSaveMillis = 0L;
            persistCurrentSidebarPoseIfNeeded();
            lastSelectionInfoPoseSaveMillis = 0L;
            persistCurrentSelectionInfoPoseIfNeeded();
        }
        if (getWindow() != null && getWindow().getDecorView() != null) {
            getWindow().getDecorView().removeCallbacks(toolbarHideRunnable);
        }

        // The SDK owns panel and entity teardown; only the pointer observer is removed here.
        if (isdkSystem != null) {
            try {
                isdkSystem.unregisterObserver(spatialPointerObserver);
            } catch (Throwable t) {
                Log.d("QuestSpatial", "ISDK observer already owned by SDK teardown", t);
            }
            isdkSystem = null;
        }
        locomotionSystem = null;
        Log.i("QuestSpatial", "Q1 spatial shell destroyed; SDK owns panel/entity teardown");
        // References are nulled so the destroyed activity stops holding SDK panel objects.
        launcherPanelSceneObject = null;
        launcherPanelEntity = null;
        launcherPanelView = null;
        splashPanelSceneObject = null;
        splashPanelEntity = null;
        splashPanelView = null;
        gamePanelSceneObject = null;
        gamePanelEntity = null;
        toolbarPanelSceneObject = null;
        toolbarPanelEntity = null;
        toolbarPanelView = null;
        toolbarCoreView = null;
        toolbarBackButton = null;
        toolbarResetButton = null;
        toolbarBaseButton = null;
        toolbarPanButton = null;
        toolbarSavesButton = null;
        toolbarFlatButton = null;
        toolbarSettingsButton = null;
        supportPanelSceneObject = null;
        supportPanelEntity = null;
        supportPanelView = null;
        radarPanelSceneObject = null;
        radarPanelEntity = null;
        radarPanelView = null;
        sidebarPanelSceneObject = null;
        sidebarPanelEntity = null;
        sidebarPanelView = null;
        selectionInfoPanelSceneObject = null;
        selectionInfoPanelEntity = null;
        selectionInfoPanelView = null;
        // The ready flags go back to false so nothing applies a presentation to panels that no
        // longer exist.
        radarPresentationReady = false;
        radarFrameReady = false;
        sidebarPresentationReady = false;
        selectionInfoPresentationReady = false;
        spatialLeaseGeneration = -1L;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that case is ignored.
        if (spatialActionReceiver != null) {
            try {
                unregisterReceiver(spatialActionReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            spatialActionReceiver = null;
        }
        // super.onDestroy runs last, after all of this activity's own cleanup.
        super.onDestroy();
    }

    private PanelSettings tablePanelSettings() {
        // The quad is 1.12 × 0.7 m at 800 dp per metre, which gives a 896 × 560 dp surface with a
        // 1.6:1 aspect ratio.
        return new UIPanelSettings(
                new QuadShapeOptions(1.12f, 0.7f),
                new DpPerMeterDisplayOptions(800.0f, 1.0f),
                new UIPanelRenderOptions(),
                new PanelStyleOptions(R.style.QuestSpatialPanelTheme),
                new PanelInputOptions());
    }

    private void beginSpatialSplash() {
        // Timed with elapsedRealtime, which is monotonic and not affected by wall-clock changes.
        // The entity sits where the cinematic pose later centres the game panel.
        splashController.start(SystemClock.elapsedRealtime());
        try {
            splashPanelEntity = EntityExtensionsKt.createPanelEntity(
                    Entity.Companion,
                    R.id.quest_spatial_splash_panel,
                    new Transform(new Pose(new Vector3(0.0f, 1.15f, 1.4f), new Quaternion())));
            Log.i("QuestSpatial", "Quest startup splash entity created at LOCAL_FLOOR"
                    + "(0,1.15,+1.4), size=0.60x0.80m");
            scheduleSpatialSplashEvaluation();
        } catch (Throwable t) {
            splashController.cancel();
            splashPanelEntity = null;
            Log.w("QuestSpatial", "Quest startup splash unavailable; continuing directly", t);
        }
    }


}
