/*
 * Runs the game as a Meta Spatial SDK VR activity, with the main game panel and its radar,
 * sidebar, selection-info, support, toolbar and splash panels held as scene entities. Per-panel
 * poses, docking flags, snapshots and reset flags sit in fields alongside shared state for
 * passthrough dimming, haptics and the toolbar. Panel grabs are routed through one input arbiter.
 * A grab Select raises spatialPanelGrabActive, records the input source, picks the arrangement
 * target and cancels any sidebar pointer. Scroll deltas then go to queueHeldWindowAdjustment until
 * Unselect, Cancel or stopInput ends the grab.
 */
package org.solrevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.meta.spatial.core.Entity;
import com.meta.spatial.core.SpatialFeature;
import com.meta.spatial.core.Vector2;
import com.meta.spatial.core.Vector4;
import com.meta.spatial.isdk.IsdkSystem;
import com.meta.spatial.runtime.HitInfo;
import com.meta.spatial.runtime.InputListener;
import com.meta.spatial.runtime.PanelSceneObject;
import com.meta.spatial.runtime.PointerEvent;
import com.meta.spatial.runtime.PointerEventType;
import com.meta.spatial.runtime.SceneObject;
import com.meta.spatial.runtime.SemanticType;
import com.meta.spatial.toolkit.AppSystemActivity;
import com.meta.spatial.vr.LocomotionControls;
import com.meta.spatial.vr.LocomotionSystem;
import com.meta.spatial.vr.VRFeature;
import com.meta.spatial.vr.VrInputSystemType;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.libsdl.app.SDLActivity;

/**
 * Every field lives on this activity instance, and the panel entities and their scene objects are
 * stored in pairs, one pair per panel.
 */
public final class QuestSpatialActivity extends AppSystemActivity {
    public static final String ACTION_EXIT_SPATIAL_GAME = "org.solrevo.android.action.EXIT_SPATIAL_GAME";
    private static final int PASSTHROUGH_LUT_DIMENSION = 16;
    private static final long POSE_SAVE_INTERVAL_MILLIS = 750L;
    private static final long SPLASH_POLL_MILLIS = 50L;
    /**
     * Flat handoff is given ten seconds, written as 10_000 milliseconds.
     */
    private static final long FLAT_HANDOFF_TIMEOUT_MILLIS = 10_000L;
    /**
     * Two auto-hide delays for the toolbar, 7 s for hand input and 4 s for controller input;
     * lastInputWasHand starts true.
     */
    private static final long TOOLBAR_AUTO_HIDE_HAND_MILLIS = 7_000L;
    private static final long TOOLBAR_AUTO_HIDE_CONTROLLER_MILLIS = 4_000L;
    private static final Vector4 ARRANGE_HANDLE_ACTIVE = new Vector4(0.0f, 0.82f, 0.96f, 0.98f);
    private static final Vector4 ARRANGE_HANDLE_DOCK_PREVIEW = new Vector4(0.20f, 0.95f, 0.55f, 1.0f);
    private static final Vector4 ARRANGE_HANDLE_HIDDEN = new Vector4(0.0f, 0.0f, 0.0f, 0.0f);
    /**
     * Integer codes for which panel arrangement mode acts on; selectArrangementTarget turns a
     * grabbed scene object into one of these.
     */
    private static final int ARRANGEMENT_TARGET_NONE = 0;
    private static final int ARRANGEMENT_TARGET_TABLE = 1;
    private static final int ARRANGEMENT_TARGET_RADAR = 2;
    private static final int ARRANGEMENT_TARGET_SIDEBAR = 3;
    private static final int ARRANGEMENT_TARGET_SELECTION_INFO = 4;
    private static final Vector4 ARRANGE_HANDLE_IDLE = new Vector4(0.0f, 0.58f, 0.70f, 0.38f);
    private static final float AUXILIARY_GRAB_EDGE_METERS = 0.035f;
    private static final float AUXILIARY_RESIZE_CORNER_METERS = 0.045f;
    private static final float CINEMATIC_GAME_SCALE = 1.2f;
    private static final float HIDDEN_GAME_Y = -4.0f;
    private static final long MOVIE_DIM_FADE_IN_MILLIS = 220L;
    private static final long MOVIE_DIM_FADE_OUT_MILLIS = 160L;
    private static final float MOVIE_PASSTHROUGH_BRIGHTNESS = 0.35f;
    private static final long PANEL_RESET_DELAY_MILLIS = 120L;
    private static final int REQUEST_IMPORT = 4701;
    private static final float SIDEBAR_CHROME_HEIGHT_METERS = 0.66f;
    private static final float SPLASH_HEIGHT_METERS = 0.8f;
    private static final float SPLASH_WIDTH_METERS = 0.6f;
    private static final int SUPPORT_PANEL_HEIGHT_DP = 720;
    private static final float SUPPORT_PANEL_HEIGHT_METERS = 0.9f;
    private static final float SUPPORT_PANEL_OFFSET_X = -1.34f;
    private static final float SUPPORT_PANEL_OFFSET_Z = -0.08f;
    private static final int SUPPORT_PANEL_WIDTH_DP = 688;
    private static final float SUPPORT_PANEL_WIDTH_METERS = 0.86f;
    private static final float SUPPORT_PANEL_YAW_DEGREES = -12.0f;
    private static final float TABLE_X = 0.0f;
    private static final float TABLE_Y = 1.15f;
    private static final float TABLE_Z = 1.4f;
    private static final String TAG = "QuestSpatial";
    private static final float TOOLBAR_OFFSET_Y = -0.62f;

    private Entity activeControllerSource;
    private Entity arrangementInputSource;
    /**
     * These flags are volatile, so a write on one thread is visible to reads on any other thread
     * without locking.
     */
    private volatile boolean arrangementMode;
    private volatile boolean arrangementWindowGrabbed;
    private CinematicWorkspaceSnapshot cinematicWorkspaceSnapshot;
    private int displayedFaction;
    private boolean factionLogoEnabled;
    private Entity factionLogoEntity;
    private long factionLogoRevealStartMillis;
    private boolean fallbackStarted;
    private Entity gamePanelEntity;
    private PanelSceneObject gamePanelSceneObject;
    private boolean groupMovementEnabled;
    private long hapticsGeneration;
    private boolean hapticsSessionActive;
    private boolean importerActive;
    private IsdkSystem isdkSystem;
    private boolean lastMissionPresentationActive;
    private QuestSpatialPreferences.PoseState lastObservedRadarPose;
    private QuestSpatialPreferences.PoseState lastObservedSelectionInfoPose;
    private QuestSpatialPreferences.PoseState lastObservedSidebarPose;
    private QuestSpatialPreferences.PoseState lastObservedTablePose;
    private long lastPoseSaveMillis;
    private long lastRadarPoseSaveMillis;
    private long lastSelectionInfoPoseSaveMillis;
    private long lastSidebarPoseSaveMillis;
    private float lastWindowAdjustmentHorizontal;
    private long lastWindowAdjustmentLogMillis;
    private long lastWindowAdjustmentSampleNanos;
    private float lastWindowAdjustmentVertical;
    private Entity launcherPanelEntity;
    private PanelSceneObject launcherPanelSceneObject;
    private LinearLayout launcherPanelView;
    private LocomotionSystem locomotionSystem;
    private boolean nativeQuestSpatialEventsCleared;
    private int panelFaction;
    private long passthroughFadeDurationMillis;
    private long passthroughFadeStartMillis;
    private boolean passthroughLutApplied;
    private float pendingWindowDepthInput;
    private float pendingWindowScaleInput;
    private boolean questSpatialEventClearLoadWarningLogged;
    private boolean questSpatialEventPollLoadWarningLogged;
    private boolean radarDocked;
    private boolean radarEnabled;
    private boolean radarFrameReady;
    private Entity radarPanelEntity;
    private PanelSceneObject radarPanelSceneObject;
    private QuestSpatialRadarView radarPanelView;
    private QuestSpatialPreferences.PoseState radarPose;
    private boolean radarPresentationReady;
    private boolean radarResetPending;
    private QuestSpatialRadarSnapshot radarSnapshot;
    private boolean radarWasGrabbed;
    private boolean sceneReady;
    private boolean selectionInfoDocked;
    private boolean selectionInfoEnabled;
    private Entity selectionInfoPanelEntity;
    private PanelSceneObject selectionInfoPanelSceneObject;
    private QuestSpatialSelectionInfoView selectionInfoPanelView;
    private QuestSpatialPreferences.PoseState selectionInfoPose;
    private boolean selectionInfoPresentationReady;
    private boolean selectionInfoResetPending;
    private QuestSpatialSelectionInfoSnapshot selectionInfoSnapshot;
    private boolean selectionInfoWasGrabbed;
    private boolean sidebarDocked;
    private boolean sidebarEnabled;
    private Entity sidebarPanelEntity;
    private PanelSceneObject sidebarPanelSceneObject;
    private QuestSpatialSidebarView sidebarPanelView;
    private QuestSpatialPreferences.PoseState sidebarPose;
    private boolean sidebarPresentationReady;
    private boolean sidebarResetPending;
    private QuestSpatialSidebarSnapshot sidebarSnapshot;
    private boolean sidebarWasGrabbed;
    private BroadcastReceiver spatialActionReceiver;
    private boolean spatialFailureHandoffPending;
    private boolean spatialGameStarted;
    /**
     * Set true by the arbiter on a grab Select and cleared on Unselect, Cancel or stopInput; while
     * true, the arbiter consumes every input event and routes scroll deltas to the held window.
     */
    private volatile boolean spatialPanelGrabActive;
    private Entity splashPanelEntity;
    private PanelSceneObject splashPanelSceneObject;
    private ImageView splashPanelView;
    private Entity supportPanelEntity;
    private boolean supportPanelInstructions;
    private boolean supportPanelOpen;
    private PanelSceneObject supportPanelSceneObject;
    private LinearLayout supportPanelView;
    private QuestSpatialPreferences.PoseState tablePose;
    private boolean tableResetPending;
    private boolean tableWasGrabbed;
    private ByteBuffer tacticalSnapshotBuffer;
    private long tacticalSnapshotGeneration;
    private Button toolbarBackButton;
    private Button toolbarBaseButton;
    private LinearLayout toolbarCoreView;
    private Button toolbarFlatButton;
    private Button toolbarPanButton;
    private boolean toolbarPanEnabled;
    private Entity toolbarPanelEntity;
    private PanelSceneObject toolbarPanelSceneObject;
    private LinearLayout toolbarPanelView;
    private Button toolbarResetButton;
    private Button toolbarSavesButton;
    private Button toolbarSettingsButton;
    private boolean workspaceLayoutPending;
    private WorkspaceState workspaceUndo;
    private final QuestSpatialSplashController splashController = new QuestSpatialSplashController();
    private final QuestSpatialPresentationController presentationController = new QuestSpatialPresentationController();
    private final QuestSpatialPassthroughDimmingController passthroughDimmingController = new QuestSpatialPassthroughDimmingController();
    /**
     * Brightness values start at 1.0, so passthrough is undimmed until a fade sets a new target.
     */
    private float passthroughBrightness = 1.0f;
    private float passthroughFadeStartBrightness = 1.0f;
    private float passthroughFadeTargetBrightness = 1.0f;
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     */
    private final Handler splashHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance because Handler.removeCallbacks only removes a callback that is
     * the same object that was posted.
     */
    private final Runnable splashTransitionRunnable = this::evaluateSpatialSplashTransition;
    private long spatialLeaseGeneration = -1L;
    /**
     * Mode 0 is the only mode in which toolbarHideRunnable hides the toolbar.
     */
    private int toolbarMode = 0;
    private int hapticsMode = 1;
    private final QuestSpatialHapticsRateLimiter hapticsRateLimiter = new QuestSpatialHapticsRateLimiter();
    private final QuestSpatialWarningEarcon warningEarcon = new QuestSpatialWarningEarcon();
    private final Handler hapticsHandler = new Handler(Looper.getMainLooper());
    private boolean questSpatialHapticsNativeReady = true;
    private final Object windowAdjustmentLock = new Object();
    /**
     * Both start as ARRANGEMENT_TARGET_NONE and hold only the ARRANGEMENT_TARGET_ codes; volatile
     * for the same cross-thread visibility as the flags above.
     */
    private volatile int selectedArrangementTarget = ARRANGEMENT_TARGET_NONE;
    private volatile int dockPreviewTarget = ARRANGEMENT_TARGET_NONE;
    /**
     * Both method references point at queueHeldWindowAdjustment, so scrolls reported by
     * SolreVoActivity and by SDLActivity feed one shared adjustment path.
     */
    private final SolreVoActivity.SpatialWindowScrollListener spatialWindowScrollListener = this::queueHeldWindowAdjustment;
    private final SDLActivity.QuestPanelScrollInterceptor sdlWindowScrollInterceptor = this::queueHeldWindowAdjustment;
    private boolean lastInputWasHand = true;

    // Hides the toolbar core only while the toolbar is in automatic mode and the support panel is closed.
    private final Runnable toolbarHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Both conditions are read when the runnable fires, not when it is posted, so opening
            // the support panel or leaving mode 0 in the meantime keeps the toolbar visible.
            if (toolbarMode == 0 && !supportPanelOpen) {
                hideToolbarCore();
            }
        }
    };

    /**
     * Wrapping at this point, before onCreate, means every resource lookup made by this activity
     * goes through the wrapped context.
     */
    @Override
    protected void attachBaseContext(android.content.Context newBase) {
        // Apply the saved app language to this activity's resources.
        super.attachBaseContext(LanguagePreferences.wrap(newBase));
    }

    /**
     * Returns exactly one feature, a VRFeature with locomotion on the right controller and input
     * from the Interaction SDK.
     */
    @Override
    public List<SpatialFeature> registerFeatures() {
        return Collections.singletonList(new VRFeature(this, LocomotionControls.Right, true,
                VrInputSystemType.INTERACTION_SDK));
    }

    
    /**
     * Matches by reference identity against the four arrangeable panels. Outside arrangement mode,
     * for null, or for any other object such as the toolbar, the current selection stays as it is.
     * For example, grabbing the radar panel in arrangement mode selects ARRANGEMENT_TARGET_RADAR
     * (2).
     */
    private void selectArrangementTarget(SceneObject sceneObject) {
        if (!arrangementMode || sceneObject == null) return;
        if (sceneObject == gamePanelSceneObject) setSelectedArrangementTarget(ARRANGEMENT_TARGET_TABLE);
        else if (sceneObject == radarPanelSceneObject) setSelectedArrangementTarget(ARRANGEMENT_TARGET_RADAR);
        else if (sceneObject == sidebarPanelSceneObject) setSelectedArrangementTarget(ARRANGEMENT_TARGET_SIDEBAR);
        else if (sceneObject == selectionInfoPanelSceneObject) {
            setSelectedArrangementTarget(ARRANGEMENT_TARGET_SELECTION_INFO);
        }
    }

    
    /**
     * Kotlin-typed observer; null events are dropped, and Unit.INSTANCE is returned because
     * Kotlin's Function1 for a no-value lambda must return Unit.
     */
    private final Function1<PointerEvent, Unit> spatialPointerObserver = new Function1<PointerEvent, Unit>() {
        @Override
        public Unit invoke(PointerEvent pointerEvent) {
            if (pointerEvent != null) handleSpatialPointer(pointerEvent);
            return Unit.INSTANCE;
        }
    };

    
    /**
     * Returning true from onInput consumes the event, so panel grabs and anything arriving during
     * a held grab never reach the panel's own UI.
     */
    private final InputListener spatialPanelInputArbiter = new InputListener() {
        @Override
        public boolean onInput(SceneObject sceneObject, HitInfo hitInfo, Entity source,
                int eventType, int semantic, long nanoseconds) {
            // A grab is recognised only by semantic id; the event type then decides whether it
            // starts or ends the grab.
            boolean grab = semantic == SemanticType.Grab.getId();
            // Consume grab events, and any input while a panel grab is held.
            boolean consume = grab || spatialPanelGrabActive;
            // The order matters: the flag and source are set before the target is chosen, and the
            // sidebar pointer is cancelled last so an inner sidebar interaction doesn't keep
            // running under the outer grab.
            if (grab && eventType == PointerEventType.Select.getId()) {
                spatialPanelGrabActive = true;
                arrangementInputSource = source;
                selectArrangementTarget(sceneObject);
                cancelSpatialSidebarPointerForOuterGrab();
            } else if (grab && (eventType == PointerEventType.Unselect.getId()
                    || eventType == PointerEventType.Cancel.getId())) {
                spatialPanelGrabActive = false;
            }
            return consume;
        }

        // Pointer events from the runtime; the grab transitions are repeated from onInput, so the
        // flag stays consistent whichever callback reports them.
        @Override
        public void onPointerEvent(SceneObject sceneObject, HitInfo hitInfo, int eventType,
                Entity source, Vector2 deltaPosition, int semantic) {
            // Scroll input during a held grab adjusts the held window.
            if (deltaPosition != null && spatialPanelGrabActive) {
                queueHeldWindowAdjustment(deltaPosition.getX(), deltaPosition.getY());
            }
            if (semantic != SemanticType.Grab.getId()) return;
            if (eventType == PointerEventType.Select.getId()) {
                spatialPanelGrabActive = true;
                arrangementInputSource = source;
                selectArrangementTarget(sceneObject);
                cancelSpatialSidebarPointerForOuterGrab();
            } else if (eventType == PointerEventType.Unselect.getId()
                    || eventType == PointerEventType.Cancel.getId()) {
                spatialPanelGrabActive = false;
            }
        }

        // Ends the grab no matter which semantic was active, and drops any queued window
        // adjustment so nothing is applied once input has stopped.
        @Override
        public void stopInput(SceneObject sceneObject, Entity source, long nanoseconds) {
            spatialPanelGrabActive = false;
            clearHeldWindowAdjustment();
        }
    };
}
