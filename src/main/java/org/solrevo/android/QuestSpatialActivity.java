/*
 * Runs the game as a Meta Spatial SDK VR activity, with the main game panel and its radar,
 * sidebar, selection-info, support, toolbar and splash panels held as scene entities. Per-panel
 * poses, docking flags, snapshots and reset flags sit in fields alongside shared state for
 * passthrough dimming, haptics and the toolbar. Panel grabs are routed through one input arbiter.
 * A grab Select raises spatialPanelGrabActive, records the input source, picks the arrangement
 * target and cancels any sidebar pointer. Scroll deltas then go to queueHeldWindowAdjustment until
 * Unselect, Cancel or stopInput ends the grab.
 *
 * Runs the game as a set of panels in a passthrough spatial scene, with a flat fallback whenever
 * spatial setup throws. registerPanels declares a splash, a launcher, the embedded game activity,
 * a toolbar, a support panel and radar, sidebar and selection-info panels; each attach callback
 * stores its scene object and view in fields that later ticks use. onCreate loads stored poses and
 * panel flags before super.onCreate, and onSceneReady either starts the game or creates the
 * launcher, depending on whether game data is installed. Each scene tick does nothing while the
 * splash blocks the game or a cinematic claims the frame. Otherwise it refreshes panels, events
 * and saved poses. Scroll input from this activity, the game activity and SDL all reaches
 * queueHeldWindowAdjustment.
 *
 * Routes spatial pointer events to toolbar visibility and held-window scrolling, and records
 * whether the latest input came from a hand or a controller. Each poll reads at most one native
 * event, gated by the haptics policy. It turns that event into a warning earcon and a short series
 * of delayed controller pulses on the main looper. Stopping the session increments a generation
 * counter so pulses already posted become no-ops. Separate persist methods read each panel's
 * Transform and Scale, throttle reads to one per 750 ms, and save only when the pose moved beyond
 * small tolerances.
 *
 * Keeps four panel entities (table, radar, sidebar and selection info) arranged in a spatial scene
 * while arrangement mode is on. Each call to updateWorkspaceArrangement reads the panel poses and
 * grab states, resizes the selected panel from queued stick input, and either drags the other
 * panels along with a moved panel (group movement) or previews and snaps released panels to
 * anchors relative to the table. At the end it stores the poses and grab flags, which the next
 * call needs as its baseline. Stick samples are collected by queueHeldWindowAdjustment under
 * windowAdjustmentLock and drained once per update, so the queueing and the update can run on
 * different threads. Arrangement mode turns the grab, resize and handle components on or off, and
 * the handle colours show selection, dock preview and mode.
 *
 * Lets the user arrange four floating panels (game table, radar, sidebar, selection info) in a
 * spatial scene, and dims the passthrough camera view while the native game presents cinematics.
 * Arrangement mode turns locomotion off, snapshots the workspace for undo and saves poses when it
 * ends. Preset layouts and undo both go through a one-at-a-time delayed path that writes the
 * stored poses, moves the entities and resets the tracking state. Passthrough dimming is a timed
 * smoothstep fade, moved forward on each presentation update, that applies a colour lookup table
 * and removes it again when dimming fails or is cancelled.
 *
 * Hosts the game's spatial shell, in which the SDL game panel sits among launcher, splash,
 * toolbar, support, radar, sidebar and selection-info panels, each held as a scene object and an
 * entity. updateMissionPanelVisibility polls whether a mission is live and, from that, shows or
 * hides the tactical panels and starts or stops their snapshots. A cinematic presentation
 * snapshots the whole workspace, centres the game panel alone, and later restores the snapshot
 * exactly. cancelCinematicPresentation does that restore only when the presentation controller
 * asks for it. onPause takes that restoring route; onDestroy drops the snapshot without restoring,
 * saves poses only when the live layout is the user's own, and nulls every panel reference.
 *
 * Runs the spatial (mixed-reality) front end that hosts the game as movable 3D panels. Once the
 * scene is ready it shows a launcher if game data is missing; otherwise it reserves the single
 * native engine, creates the game panel with a child toolbar, and polls a splash controller on a
 * main-thread handler until the game can be revealed. On reveal it adds the optional radar,
 * sidebar and selection-info panels. Broadcast actions hand play back to a flat activity or quit.
 * `fallbackStarted` and `spatialLeaseGeneration` coordinate every exit path so spatial panels are
 * torn down before any flat start.
 *
 * Manages the floating panels of a spatial game session: the game table, radar, sidebar, selection
 * information, toolbar, support panel and an optional faction logo. Each movable panel keeps a
 * PoseState that is sanitized, written into its entity's Transform and uniform Scale, and saved
 * through QuestSpatialPreferences with an uptime timestamp. Pose resets are debounced by per-panel
 * pending flags and run 120 ms later on the window's decor view. Teardown stops snapshots and
 * presentation work, destroys the panel entities with the game panel last, then clears every
 * cached view. A panel creation failure is settled two animation frames later from the SDL engine
 * lease state, ending in flat mode or a fatal fallback.
 *
 * Builds a floating spatial toolbar and manages optional radar, sidebar and selection-info panels
 * that sit beside a game panel. Toolbar buttons forward to static SolreVoActivity calls, and
 * the toolbar's inner button cluster auto-hides through a delayed runnable posted on the window's
 * decor view. Each auxiliary panel follows the same path: set the flag, persist the preference,
 * sync the native request flag, create the panel entity, and start a snapshot. The snapshot's
 * ready callback then decides whether to reveal the panel, and disabling or a thrown error clears,
 * stops and destroys it again. Shared flags such as spatialGameStarted, fallbackStarted and the
 * game panel fields gate every step. The tactical console instead polls a 64-byte little-endian
 * buffer and accepts a frame only when its generation changes.
 *
 * Builds and manages the floating panels of a spatial game session on the Android spatial toolkit:
 * a support panel for instructions and settings, a sidebar, and a selection-info panel, each
 * attached to the main game panel entity. The support panel and the sidebar are never kept alive
 * together. Opening the support panel saves the sidebar's pose and destroys its entity, and
 * closing it rebuilds the sidebar if it is enabled. The selection-info panel is shown only while a
 * chain of mission, panel and lifecycle flags all hold, and any failed check hides it. The
 * settings view is rebuilt from scratch on the UI thread every time its state changes.
 *
 * Hosts the spatial launcher panel and routes the user to one of three places: the data importer,
 * the flat game, or the spatial game. The launcher panel is built once and then rebuilt in place
 * with three buttons. Its text depends on whether game data is installed. The importer runs for
 * result 4701, and onActivityResult either starts the spatial game or shows the launcher again. A
 * set of boolean guards (fallbackStarted, importerActive, spatialFailureHandoffPending,
 * sceneReady) keeps a handoff from running twice or after finishing. SupportPanelLayout logs its
 * size and pointer input without consuming events.
 */
package org.solrevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import com.meta.spatial.core.ComponentBase;
import com.meta.spatial.core.Entity;
import com.meta.spatial.core.Lut;
import com.meta.spatial.core.Pose;
import com.meta.spatial.core.Quaternion;
import com.meta.spatial.core.SpatialFeature;
import com.meta.spatial.core.Vector2;
import com.meta.spatial.core.Vector3;
import com.meta.spatial.core.Vector4;
import com.meta.spatial.isdk.InteractionEventSourceBehavior;
import com.meta.spatial.isdk.IsdkGrabState;
import com.meta.spatial.isdk.IsdkGrabbable;
import com.meta.spatial.isdk.IsdkInputListenerSystem;
import com.meta.spatial.isdk.IsdkPanelGrabHandle;
import com.meta.spatial.isdk.IsdkPanelHandleHaptics;
import com.meta.spatial.isdk.IsdkPanelResize;
import com.meta.spatial.isdk.IsdkSystem;
import com.meta.spatial.isdk.ResizeCornerState;
import com.meta.spatial.isdk.ResizeMode;
import com.meta.spatial.runtime.HitInfo;
import com.meta.spatial.runtime.InputListener;
import com.meta.spatial.runtime.PanelSceneObject;
import com.meta.spatial.runtime.PointerEvent;
import com.meta.spatial.runtime.PointerEventType;
import com.meta.spatial.runtime.ReferenceSpace;
import com.meta.spatial.runtime.SceneObject;
import com.meta.spatial.runtime.SemanticType;
import com.meta.spatial.toolkit.ActivityPanelRegistration;
import com.meta.spatial.toolkit.AppSystemActivity;
import com.meta.spatial.toolkit.Controller;
import com.meta.spatial.toolkit.DpPerMeterDisplayOptions;
import com.meta.spatial.toolkit.EntityExtensionsKt;
import com.meta.spatial.toolkit.Mesh;
import com.meta.spatial.toolkit.MeshCollision;
import com.meta.spatial.toolkit.PanelInputOptions;
import com.meta.spatial.toolkit.PanelRegistration;
import com.meta.spatial.toolkit.PanelSettings;
import com.meta.spatial.toolkit.PanelStyleOptions;
import com.meta.spatial.toolkit.QuadShapeOptions;
import com.meta.spatial.toolkit.Scale;
import com.meta.spatial.toolkit.Transform;
import com.meta.spatial.toolkit.TransformParent;
import com.meta.spatial.toolkit.UIPanelRenderOptions;
import com.meta.spatial.toolkit.UIPanelSettings;
import com.meta.spatial.toolkit.ViewPanelRegistration;
import com.meta.spatial.vr.LocomotionControls;
import com.meta.spatial.vr.LocomotionSystem;
import com.meta.spatial.vr.VRFeature;
import com.meta.spatial.vr.VrInputSystemType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Reflection;

import org.libsdl.app.SDLActivity;

/**
 * Every field lives on this activity instance, and the panel entities and their scene objects are
 * stored in pairs, one pair per panel.
 *
 * Each PanelSceneObject and panel view field stays null until the attach callback or view factory
 * for its panel assigns it.
 *
 * The panel, view and snapshot fields below are assigned by creation methods and set back to null
 * on teardown, so every use checks them for null first.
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
    /**
     * Handle colour used when arrangement mode is off.
     */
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
    /**
     * Four handle colours chosen by updateArrangementHandleColor; HIDDEN is used for every handle
     * whenever arrangement mode is off.
     *
     * Grab-handle colour applied while arrangement mode is on, so the user can see where to grab
     * and resize.
     */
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

    /**
     * Holds the controller entity from the latest pointer event, or null when that event was
     * classified as a hand; pulses target only this entity and cancel if it changes.
     *
     * Input entity that receives tactical UI haptics; it is used only if it carries a Controller
     * component.
     */
    private Entity activeControllerSource;
    /**
     * Input entity that receives dock-snap haptics. It is cleared when any grab is released, after
     * playDockSnapHaptic has already run in that same update, so the snap feedback still reaches the
     * releasing input.
     */
    private Entity arrangementInputSource;
    /**
     * These flags are volatile, so a write on one thread is visible to reads on any other thread
     * without locking.
     *
     * Volatile, so a write from one thread is seen by readers on another. While true, locomotion
     * is switched off, because every call site passes !arrangementMode to
     * setSpatialLocomotionEnabled.
     *
     * Read by the settings button to choose between finishing arrangement mode and opening the
     * support panel; volatile makes a write from one thread visible to reads on another.
     *
     * Volatile, so a write made on one thread is visible when another thread reads it.
     */
    private volatile boolean arrangementMode;
    /**
     * True while any of the four panels is grabbed; it is recomputed on every arrangement update and
     * shown in the window-stick log.
     */
    private volatile boolean arrangementWindowGrabbed;
    // Workspace captured on cinematic entry; restored when the presentation is cancelled.
    private CinematicWorkspaceSnapshot cinematicWorkspaceSnapshot;
    /**
     * 0 means no logo is shown; 1 selects the first badge model and any other non-zero value
     * selects the second.
     */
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
     * Passed to the toolbar policy, so it affects whether the toolbar panel is shown.
     *
     * Once set, it blocks the native radar and sidebar requests, radar presentation, sidebar
     * presentation and toolbar visibility through the policy call.
     *
     * Set just before handing off to a flat activity and cleared if that launch fails; while set, it
     * blocks importer launches, launcher refreshes and a second handoff.
     */
    private boolean fallbackStarted;
    private Entity gamePanelEntity;
    private PanelSceneObject gamePanelSceneObject;
    /**
     * When true, moving one panel drags the other three with it, and dock preview and snapping are
     * turned off.
     */
    private boolean groupMovementEnabled;
    /**
     * Incremented on every stop; each scheduled pulse captures the value at scheduling time and
     * skips itself if the counter has moved on since.
     */
    private long hapticsGeneration;
    private boolean hapticsSessionActive;
    /**
     * True from the moment the importer is launched until the result for request 4701 arrives; it
     * suppresses launcher refreshes and a second importer launch.
     */
    private boolean importerActive;
    private IsdkSystem isdkSystem;
    /**
     * The last mission state computed, compared with the new one to find transitions. Cinematic
     * snapshot and restore also read it.
     */
    private boolean lastMissionPresentationActive;
    private QuestSpatialPreferences.PoseState lastObservedRadarPose;
    private QuestSpatialPreferences.PoseState lastObservedSelectionInfoPose;
    private QuestSpatialPreferences.PoseState lastObservedSidebarPose;
    /**
     * Poses as they stood at the end of the previous update. They are the baseline for detecting
     * movement, and the "before" pose that followTable uses to move the other panels.
     *
     * Poses last seen on the entities during arrangement; every programmatic move resets them to
     * the newly applied poses.
     */
    private QuestSpatialPreferences.PoseState lastObservedTablePose;
    /**
     * onDestroy sets each of these to 0 just before the matching persist call.
     *
     * Uptime in milliseconds of the last table pose save, read from SystemClock.uptimeMillis() so
     * it is unaffected by wall-clock changes.
     */
    private long lastPoseSaveMillis;
    private long lastRadarPoseSaveMillis;
    private long lastSelectionInfoPoseSaveMillis;
    private long lastSidebarPoseSaveMillis;
    private float lastWindowAdjustmentHorizontal;
    /**
     * Uptime of the last window-stick log line, used to limit logging to one line per 500 ms.
     */
    private long lastWindowAdjustmentLogMillis;
    /**
     * Time and values of the last accepted sample, used to drop a repeated sample.
     */
    private long lastWindowAdjustmentSampleNanos;
    private float lastWindowAdjustmentVertical;
    private Entity launcherPanelEntity;
    private PanelSceneObject launcherPanelSceneObject;
    /**
     * Stays null until createLauncherPanelView runs; after that, refreshes rebuild this same view.
     */
    private LinearLayout launcherPanelView;
    private LocomotionSystem locomotionSystem;
    private boolean nativeQuestSpatialEventsCleared;
    /**
     * Handed to the radar, sidebar and selection-info views when they are created.
     *
     * Last normalized theme pushed to the panel views, used to skip redundant updates.
     */
    private int panelFaction;
    private long passthroughFadeDurationMillis;
    /**
     * Zero means no fade is running, and both the interpolation and the advance step check for it.
     *
     * Fade bookkeeping. Teardown returns every brightness to 1.0 and clears the LUT flag without
     * running a fade.
     */
    private long passthroughFadeStartMillis;
    private boolean passthroughLutApplied;
    private float pendingWindowDepthInput;
    /**
     * Horizontal and vertical stick input summed since the last drain, each kept within [-1, 1];
     * they become index 0 and index 1 of the drained array.
     */
    private float pendingWindowScaleInput;
    private boolean questSpatialEventClearLoadWarningLogged;
    private boolean questSpatialEventPollLoadWarningLogged;
    private boolean radarDocked;
    private boolean radarEnabled;
    /**
     * Cleared during teardown together with the radar view; it is only meaningful while
     * radarPanelView exists.
     *
     * Set only after a snapshot callback reports a frame and mission readiness;
     * clearRadarPresentation resets it together with radarPresentationReady.
     */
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
    /**
     * Set only when a panel is released with group movement off: true if it snapped to an anchor,
     * false if it did not.
     */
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
    /**
     * While true, both back-press paths swallow the event and do nothing.
     *
     * Set while a panel-failure handoff is in flight, so a second failure cannot schedule another
     * resolution; every branch that ends the handoff clears it again.
     *
     * While set, both flat handoff paths return without doing anything.
     */
    private boolean spatialFailureHandoffPending;
    /**
     * Decides what Back does, is required before any mission counts as active, and is required for
     * the pose save in onDestroy.
     *
     * Cleared when panel creation fails, before the failure is resolved.
     */
    private boolean spatialGameStarted;
    /**
     * Set true by the arbiter on a grab Select and cleared on Unselect, Cancel or stopInput; while
     * true, the arbiter consumes every input event and routes scroll deltas to the held window.
     *
     * Declared volatile so every thread that evaluates the interaction gates given to the radar
     * and sidebar views sees the latest write.
     *
     * Declared volatile so that writes made here are seen by other threads that read it, as with
     * arrangementWindowGrabbed and arrangementMode.
     *
     * Volatile so that a clear by resetMovableInteractionState is visible to any thread that reads
     * the flag.
     */
    private volatile boolean spatialPanelGrabActive;
    private Entity splashPanelEntity;
    private PanelSceneObject splashPanelSceneObject;
    private ImageView splashPanelView;
    private Entity supportPanelEntity;
    private boolean supportPanelInstructions;
    /**
     * While open, the toolbar auto-hide is skipped, and the snapshot records the sidebar as
     * hidden.
     *
     * Reset to false in teardown, since the support panel entity it describes is destroyed there.
     *
     * While true, the auto-hide runnable leaves the toolbar shown and no sidebar snapshot is
     * started.
     */
    private boolean supportPanelOpen;
    private PanelSceneObject supportPanelSceneObject;
    private LinearLayout supportPanelView;
    /**
     * Loaded and passed through sanitized() in onCreate, before super.onCreate starts the toolkit.
     *
     * Last saved pose of each panel; each is also passed as the second argument to readEntityPose.
     *
     * Stored poses for each panel, saved by persistWorkspaceState and used as the fallback when an
     * entity's live pose cannot be read.
     *
     * Each saved pose is the fallback that readEntityPose gets for its panel. Its lastObserved
     * twin is reset to the restored pose when a cinematic presentation ends.
     *
     * Loaded lazily from preferences and sanitized the first time the game panel is built, then
     * reused on later builds.
     */
    private QuestSpatialPreferences.PoseState tablePose;
    /**
     * True while a table reset is posted but has not yet run; it makes resetTablePose ignore
     * repeated requests.
     */
    private boolean tableResetPending;
    /**
     * Grab state from the previous update. Comparing it with the current state finds release edges,
     * and it lets a panel still lead group movement in the update where it is released.
     */
    private boolean tableWasGrabbed;
    /**
     * Direct buffer allocated lazily and dropped whenever the tactical console is gated off; the
     * generation is 0 when no frame has been accepted and is passed back on each native copy call.
     */
    private ByteBuffer tacticalSnapshotBuffer;
    private long tacticalSnapshotGeneration;
    private Button toolbarBackButton;
    private Button toolbarBaseButton;
    private LinearLayout toolbarCoreView;
    private Button toolbarFlatButton;
    private Button toolbarPanButton;
    /**
     * Caches the last pan state so a language refresh can redraw the pan label in the matching
     * active or inactive form.
     */
    private boolean toolbarPanEnabled;
    private Entity toolbarPanelEntity;
    private PanelSceneObject toolbarPanelSceneObject;
    private LinearLayout toolbarPanelView;
    private Button toolbarResetButton;
    private Button toolbarSavesButton;
    private Button toolbarSettingsButton;
    /**
     * Shared by preset layouts and undo, so only one delayed workspace change can be queued at a
     * time.
     */
    private boolean workspaceLayoutPending;
    /**
     * A single level of undo: a snapshot taken before arrangement or a layout, cleared once it is
     * applied.
     */
    private WorkspaceState workspaceUndo;
    /**
     * Asked once, at splash attach time and with the monotonic elapsed-realtime clock, whether the
     * splash should be shown.
     *
     * Owns the splash state; only its blocks/evaluate/beginReveal/finish/cancel results decide
     * when the game panel may appear.
     */
    private final QuestSpatialSplashController splashController = new QuestSpatialSplashController();
    /**
     * Turns the native presentation state into enter or restore decisions for cinematic mode, and
     * decides whether auxiliary panels may show.
     *
     * cancel() returns a Decision, and only RESTORE leads to the workspace being put back.
     *
     * Queried for isCinematic when deciding whether the toolbar panel itself is visible.
     */
    private final QuestSpatialPresentationController presentationController = new QuestSpatialPresentationController();
    /**
     * Turns the native presentation state, plus whether the scene is usable, into DIM or RESTORE
     * decisions for the passthrough fade.
     */
    private final QuestSpatialPassthroughDimmingController passthroughDimmingController = new QuestSpatialPassthroughDimmingController();
    /**
     * Brightness values start at 1.0, so passthrough is undimmed until a fade sets a new target.
     *
     * Brightness last applied, from 0 (black) to 1 (no lookup table).
     */
    private float passthroughBrightness = 1.0f;
    private float passthroughFadeStartBrightness = 1.0f;
    private float passthroughFadeTargetBrightness = 1.0f;
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     *
     * Bound to the main looper, so the splash evaluation always runs on the UI thread. Its
     * runnable is removed in onPause and in onDestroy.
     *
     * Bound to the main looper, so splash evaluations run on the UI thread where the panel
     * entities are created and changed.
     */
    private final Handler splashHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance because Handler.removeCallbacks only removes a callback that is
     * the same object that was posted.
     *
     * Held as one instance so `removeCallbacks` can find it; a fresh method reference on each post
     * would not match and earlier posts would stay queued.
     */
    private final Runnable splashTransitionRunnable = this::evaluateSpatialSplashTransition;
    /**
     * -1 means no lease. onDestroy hands the value to cancelModeRequest and then resets it to -1.
     *
     * -1 means no engine lease is held; any other value is the generation returned by
     * `requestSpatialPanelMode`.
     */
    /** Generation of the spatial SDL engine lease; -1 means none. */
    private long spatialLeaseGeneration = -1L;
    /**
     * Mode 0 is the only mode in which toolbarHideRunnable hides the toolbar.
     *
     * Defaults that hold only until onCreate reads the stored toolbar and haptics modes.
     */
    // 0 = auto-hide, 1 = always shown, 2 = hidden
    private int toolbarMode = 0;
    /**
     * Starts at 1; 0 means haptics off, and setHapticsMode stores only values passed through
     * QuestSpatialHapticsPolicy.normalizedMode.
     */
    // 0 = off, 1 = tactical feedback.
    private int hapticsMode = 1;
    private final QuestSpatialHapticsRateLimiter hapticsRateLimiter = new QuestSpatialHapticsRateLimiter();
    private final QuestSpatialWarningEarcon warningEarcon = new QuestSpatialWarningEarcon();
    /**
     * Main-looper handler that holds every pending pulse; stopQuestSpatialHaptics empties it with
     * removeCallbacksAndMessages(null), so anything else posted here would be dropped too.
     */
    private final Handler hapticsHandler = new Handler(Looper.getMainLooper());
    private boolean questSpatialHapticsNativeReady = true;
    /**
     * Guards the pending stick sums and the duplicate-sample fields below, which are shared by
     * queueHeldWindowAdjustment, drainHeldWindowAdjustment and clearHeldWindowAdjustment.
     */
    private final Object windowAdjustmentLock = new Object();
    /**
     * Both start as ARRANGEMENT_TARGET_NONE and hold only the ARRANGEMENT_TARGET_ codes; volatile
     * for the same cross-thread visibility as the flags above.
     */
    // Arrangement targets: 0 = none, 1 = table, 2 = radar, 3 = sidebar, 4 = selection info.
    private volatile int selectedArrangementTarget = ARRANGEMENT_TARGET_NONE;
    /**
     * Uses the same numbering as selectedArrangementTarget, with 0 meaning no preview; only 2, 3 or
     * 4 are ever set because the table has no dock anchor.
     */
    private volatile int dockPreviewTarget = ARRANGEMENT_TARGET_NONE;
    /**
     * Both method references point at queueHeldWindowAdjustment, so scrolls reported by
     * SolreVoActivity and by SDLActivity feed one shared adjustment path.
     *
     * Both scroll hooks are method references to queueHeldWindowAdjustment. They are kept in final
     * fields, so onCreate registers one stable instance of each.
     *
     * Both scroll hooks feed queueHeldWindowAdjustment. They are held in fields so that the object
     * registered is the same object later passed to the clear calls in onDestroy.
     */
    private final SolreVoActivity.SpatialWindowScrollListener spatialWindowScrollListener = this::queueHeldWindowAdjustment;
    private final SDLActivity.QuestPanelScrollInterceptor sdlWindowScrollInterceptor = this::queueHeldWindowAdjustment;
    /**
     * Defaults to true, so before any hover or select arrives the input is treated as hand input.
     */
    private boolean lastInputWasHand = true;

    // Hides the toolbar core only while the toolbar is in automatic mode and the support panel is closed.
    /**
     * Posted on the decor view. When it fires it only hides the core if toolbarMode is 0 and the
     * support panel is closed, so a later mode change or an open support panel cancels the hide.
     */
    /**
     * Checks mode and supportPanelOpen again when it runs, because either may have changed during
     * the delay after it was posted.
     */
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
     *
     * Null events are dropped. Unit.INSTANCE is returned because a Kotlin Function1 with a Unit
     * result must return it.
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

    @Override
    public List<PanelRegistration> registerPanels() {
        // A 0.60 by 0.80 quad at 800 dp per meter, so the splash view spans about 480 by 640 dp.
        final PanelRegistration splashRegistration =
                new ViewPanelRegistration(
                        R.id.quest_spatial_splash_panel,
                        (Entity panelEntity, Context context) -> {
                            // An image on opaque black that takes no clicks or focus and is hidden
                            // from accessibility, so it only covers the scene and never takes
                            // input.
                            final ImageView splash = new ImageView(context);
                            splash.setImageResource(R.drawable.quest_start_splash);
                            splash.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            splash.setBackgroundColor(0xFF000000);
                            splash.setAdjustViewBounds(false);
                            splash.setClickable(false);
                            splash.setFocusable(false);
                            splash.setImportantForAccessibility(
                                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                            // The view is stored from the factory, while its scene object only
                            // arrives in the attach callback below.
                            splashPanelView = splash;
                            return splash;
                        },
                        entity -> new UIPanelSettings(
                                new QuadShapeOptions(SPLASH_WIDTH_METERS, SPLASH_HEIGHT_METERS),
                                new DpPerMeterDisplayOptions(800.0f, 1.0f),
                                new UIPanelRenderOptions(),
                                new PanelStyleOptions(
                                        R.style.QuestSpatialPanelTheme),
                                new PanelInputOptions()),
                        (View view,
                                PanelSceneObject panel,
                                Entity entity) -> {
                            splashPanelSceneObject = panel;
                            // panelAttached receives the attach time, and its answer alone decides
                            // whether the splash panel is visible.
                            final boolean visible = splashController.panelAttached(
                                    SystemClock.elapsedRealtime());
                            panel.setIsVisible(visible);
                            if (visible) {
                                Log.i(TAG,
                                        "Quest startup splash is visible: entity="
                                                + entity.getId());
                                // Splash evaluation is scheduled here only when the splash is
                                // actually shown.
                                scheduleSpatialSplashEvaluation();
                            }
                            // Every attach callback is a Kotlin function type, so each one returns
                            // Unit.INSTANCE.
                            return Unit.INSTANCE;
                        });

        // A 1.15 by 0.75 quad at 800 dp per meter, about 920 by 600 dp, created for the launcher
        // view.
        final PanelRegistration launcherRegistration =
                new ViewPanelRegistration(
                        R.id.quest_spatial_launcher_panel,
                        (Entity panelEntity, Context context) ->
                                createLauncherPanelView(context),
                        entity -> new UIPanelSettings(
                                new QuadShapeOptions(1.15f, 0.75f),
                                new DpPerMeterDisplayOptions(800.0f, 1.0f),
                                new UIPanelRenderOptions(),
                                new PanelStyleOptions(
                                        R.style.QuestSpatialPanelTheme),
                                new PanelInputOptions()),
                        (View view,
                                PanelSceneObject panel,
                                Entity entity) -> {
                            launcherPanelSceneObject = panel;
                            Log.i(TAG, "launcher PanelSceneObject attached: entity="
                                    + entity.getId());
                            return Unit.INSTANCE;
                        });

        // The game itself runs as SolreVoActivity inside this panel, which is sized and
        // placed by tablePanelSettings.
        final PanelRegistration gameRegistration =
                new ActivityPanelRegistration(
                        R.id.quest_spatial_game_panel,
                        entity -> SolreVoActivity.class,
                        entity -> tablePanelSettings(),
                        (PanelSceneObject panel, Entity entity) -> {
                            gamePanelSceneObject = panel;
                            // While the splash blocks the game, the panel stays hidden and pose,
                            // preference and snapshot work is skipped; splash evaluation is
                            // scheduled in both branches.
                            if (isSpatialSplashBlockingGame()) {
                                panel.setIsVisible(false);
                            } else {
                                // The stored pose is applied before the panel becomes visible, and
                                // native radar and sidebar preferences are synced before the first
                                // snapshots are pushed.
                                applyStoredTablePose();
                                panel.setIsVisible(true);
                                syncNativeSpatialRadarPreference();
                                syncNativeSpatialSidebarPreference();
                                updateRadarSnapshot();
                                updateSidebarSnapshot();
                            }
                            scheduleSpatialSplashEvaluation();
                            Log.i(TAG, "game Activity panel attached: entity="
                                    + entity.getId()
                                    + " surface=" + panel.surface());
                            return Unit.INSTANCE;
                        });

        final PanelRegistration toolbarRegistration =
                new ViewPanelRegistration(
                        R.id.quest_spatial_toolbar_panel,
                        (entity, context) -> createSpatialToolbarView(context),
                        entity -> toolbarPanelSettings(),
                        (view, panel, entity) -> {
                            // The instanceof guard keeps the previous field value when the
                            // attached view is some other type.
                            if (view instanceof LinearLayout) {
                                toolbarPanelView = (LinearLayout) view;
                            }
                            toolbarPanelSceneObject = panel;
                            // Visibility and toolbar mode both follow the splash gate, so the
                            // toolbar stays hidden and unconfigured while the splash blocks the
                            // game.
                            panel.setIsVisible(
                                    !isSpatialSplashBlockingGame());
                            if (!isSpatialSplashBlockingGame()) {
                                applyToolbarMode();
                            }
                            Log.i(TAG, "spatial toolbar attached: entity="
                                    + entity.getId());
                            return Unit.INSTANCE;
                        });

        final PanelRegistration supportRegistration =
                new ViewPanelRegistration(
                        R.id.quest_spatial_support_panel,
                        (entity, context) ->
                                createSupportPanelView(context),
                        entity -> supportPanelSettings(),
                        (view, panel, entity) -> {
                            if (view instanceof LinearLayout) {
                                supportPanelView = (LinearLayout) view;
                            }
                            supportPanelSceneObject = panel;
                            // Copied into a final local for the posted lambda. Logging is posted
                            // to the view's queue, so it runs after this callback returns.
                            final View supportRoot = supportPanelView;
                            if (supportRoot != null) {
                                supportRoot.post(() -> logSupportPanelSurface(
                                        supportRoot, panel));
                            }
                            renderSupportPanel();
                            Log.i(TAG, "support panel attached: entity="
                                    + entity.getId());
                            return Unit.INSTANCE;
                        });

        final PanelRegistration radarRegistration =
                new ViewPanelRegistration(
                        R.id.quest_spatial_radar_panel,
                        (entity, context) -> {
                            // Created with the current faction, a gate that reads the grab flag,
                            // and haptic feedback for interactions.
                            radarPanelView = new QuestSpatialRadarView(context);
                            radarPanelView.setFaction(panelFaction);
                            radarPanelView.setOuterInteractionGate(
                                    () -> spatialPanelGrabActive);
                            radarPanelView.setInteractionFeedback(
                                    this::playTacticalUiHaptic);
                            return radarPanelView;
                        },
                        entity -> radarPanelSettings(),
                        (view, panel, entity) -> {
                            // The gate and feedback are applied again to the attached view, so
                            // they are set even if it is not the instance the factory stored.
                            if (view instanceof QuestSpatialRadarView) {
                                radarPanelView = (QuestSpatialRadarView) view;
                                radarPanelView.setOuterInteractionGate(
                                        () -> spatialPanelGrabActive);
                                radarPanelView.setInteractionFeedback(
                                        this::playTacticalUiHaptic);
                            }
                            radarPanelSceneObject = panel;
                            applyStoredRadarPose();
                            // QuestSpatialRadarPolicy decides visibility from the radar preference
                            // and whether a mission is active.
                            panel.setIsVisible(QuestSpatialRadarPolicy.shouldShowPanel(
                                    radarEnabled,
                                    SolreVoActivity.isSpatialMissionActive()));
                            updateRadarSnapshot();
                            Log.i(TAG, "navigable radar panel attached: entity="
                                    + entity.getId());
                            return Unit.INSTANCE;
                        });

        final PanelRegistration sidebarRegistration =
                new ViewPanelRegistration(
                        R.id.quest_spatial_sidebar_panel,
                        (entity, context) -> {
                            sidebarPanelView = new QuestSpatialSidebarView(context);
                            sidebarPanelView.setFaction(panelFaction);
                            sidebarPanelView.setOuterInteractionGate(
                                    () -> spatialPanelGrabActive);
                            return sidebarPanelView;
                        },
                        entity -> sidebarPanelSettings(),
                        (view, panel, entity) -> {
                            if (view instanceof QuestSpatialSidebarView) {
                                sidebarPanelView = (QuestSpatialSidebarView) view;
                                sidebarPanelView.setOuterInteractionGate(
                                        () -> spatialPanelGrabActive);
                            }
                            sidebarPanelSceneObject = panel;
                            applyStoredSidebarPose();
                            // The sidebar needs both its preference and sidebarPresentationReady
                            // to be shown. Unlike the radar, it gets no haptic feedback hook.
                            panel.setIsVisible(sidebarEnabled
                                    && sidebarPresentationReady);
                            updateSidebarSnapshot();
                            Log.i(TAG,
                                    "interactive production sidebar attached: entity="
                                            + entity.getId());
                            return Unit.INSTANCE;
                        });

        final PanelRegistration selectionInfoRegistration =
                new ViewPanelRegistration(
                        R.id.quest_spatial_selection_info_panel,
                        (entity, context) -> {
                            selectionInfoPanelView =
                                    new QuestSpatialSelectionInfoView(context);
                            selectionInfoPanelView.setFaction(panelFaction);
                            // Commands from the selection panel go straight to
                            // SolreVoActivity, and the boolean result is handed back to the
                            // view; onAccepted plays the tactical haptic.
                            selectionInfoPanelView.setCommandSink(
                                    new QuestSpatialSelectionInfoView.CommandSink() {
                                        @Override
                                        public boolean queue(int command, int argument) {
                                            return SolreVoActivity
                                                    .queueAndroidTacticalCommand(
                                                            command,
                                                            argument);
                                        }

                                        @Override
                                        public void onAccepted() {
                                            playTacticalUiHaptic();
                                        }
                                    });
                            return selectionInfoPanelView;
                        },
                        entity -> selectionInfoPanelSettings(),
                        (view, panel, entity) -> {
                            if (view instanceof QuestSpatialSelectionInfoView) {
                                selectionInfoPanelView =
                                        (QuestSpatialSelectionInfoView) view;
                            }
                            selectionInfoPanelSceneObject = panel;
                            applyStoredSelectionInfoPose();
                            // This panel always attaches hidden, whatever selectionInfoEnabled
                            // holds.
                            panel.setIsVisible(false);
                            updateSelectionInfoSnapshot();
                            Log.i(TAG,
                                    "selected-object information panel attached: entity="
                                            + entity.getId());
                            return Unit.INSTANCE;
                        });

        // The registrations are handed to the toolkit in this list order.
        return Arrays.asList(
                splashRegistration,
                launcherRegistration,
                gameRegistration,
                toolbarRegistration,
                supportRegistration,
                radarRegistration,
                sidebarRegistration,
                selectionInfoRegistration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every preference read below happens before super.onCreate, so these fields are already
        // set when the toolkit work started by super.onCreate runs.
        try {
            toolbarMode = QuestSpatialPreferences.toolbarMode(this);
            hapticsMode = QuestSpatialPreferences.hapticsMode(this);
            tablePose = QuestSpatialPreferences.loadPose(this).sanitized();
            radarPose = QuestSpatialPreferences.loadRadarPose(this)
                    .sanitized();
            sidebarPose = QuestSpatialPreferences.loadSidebarPose(this)
                    .sanitized();
            selectionInfoPose = QuestSpatialPreferences
                    .loadSelectionInfoPose(this)
                    .sanitized();
            // Runs before the visibility flags are read, so the flags reflect whatever this call
            // stores.
            QuestSpatialPreferences
                    .ensureSpatialAuxiliaryPanelsEnabled(this);
            radarEnabled =
                    QuestSpatialPreferences.isRadarVisible(this);
            sidebarEnabled =
                    QuestSpatialPreferences.isSidebarVisible(this);
            selectionInfoEnabled =
                    QuestSpatialPreferences.isSelectionInfoVisible(this);
            factionLogoEnabled =
                    QuestSpatialPreferences.isFactionLogoVisible(this);
            groupMovementEnabled =
                    QuestSpatialPreferences.isGroupMovementEnabled(this);
            radarDocked =
                    QuestSpatialPreferences.isRadarDocked(this);
            sidebarDocked =
                    QuestSpatialPreferences.isSidebarDocked(this);
            selectionInfoDocked =
                    QuestSpatialPreferences.isSelectionInfoDocked(this);
            QuestSpatialPreferences.removeRetiredMarkerPreference(this);
            // Stale spatial events are cleared before the scene exists, so the first poll only
            // sees events from this run.
            clearQuestSpatialEvents();
            super.onCreate(savedInstanceState);
            // The scroll hooks are installed only after super.onCreate has returned without
            // throwing.
            SolreVoActivity.setSpatialWindowScrollListener(
                    spatialWindowScrollListener);
            SDLActivity.setQuestPanelScrollInterceptor(
                    sdlWindowScrollInterceptor);
            registerSpatialActionReceiver();
        } catch (Throwable error) {
            // Catching Throwable means errors as well as exceptions from any step above end in the
            // flat fallback instead of a crash.
            Log.e(TAG, "Spatial initialization failed; opening flat fallback", error);
            openFlatFallback();
        }
    }

    @Override
    public void onSceneReady() {
        // Set before the try block, so the flag stays true even when the scene setup below throws.
        sceneReady = true;
        try {
            super.onSceneReady();
            // Uses a floor-level reference space with passthrough enabled, so panels are placed
            // over the real room.
            getScene().setReferenceSpace(ReferenceSpace.LOCAL_FLOOR);
            getScene().enablePassthrough(true);

            // If panel input arbitration cannot be configured, the spatial path is abandoned for
            // the flat fallback.
            if (!configureSpatialPanelInputArbitration()) {
                openFlatFallback();
                return;
            }

            // With game data installed the game starts at once; otherwise only the launcher panel
            // is created.
            if (AndroidGameData.isInstalled(this)) {
                startSpatialGameAfterSceneReady();
            } else {
                createLauncherPanel();
            }
        } catch (Throwable error) {
            Log.e(TAG, "Passthrough scene failed; opening flat fallback", error);
            openFlatFallback();
        }
    }

    @Override
    public void onSceneTick() {
        super.onSceneTick();
        // While the splash blocks the game, no per-tick work runs, pose persistence included.
        if (isSpatialSplashBlockingGame()) {
            return;
        }
        // A true result means a cinematic presentation owns this frame, and every remaining update
        // waits for a later tick.
        if (updateCinematicPresentation()) {
            return;
        }
        // Visibility and snapshots are refreshed before events are polled. Pose persistence comes
        // last, after updateWorkspaceArrangement has run for this tick.
        updateMissionPanelVisibility();
        updateTacticalConsoleSnapshot();
        pollQuestSpatialEvents();
        updateFactionLogoPresentation();
        updateFactionLogoReveal();
        updateWorkspaceArrangement();
        persistCurrentTablePoseIfNeeded();
        persistCurrentRadarPoseIfNeeded();
        persistCurrentSidebarPoseIfNeeded();
        persistCurrentSelectionInfoPoseIfNeeded();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Scroll events are offered to the held-window handler first; only events it does not
        // consume reach the default dispatch.
        if (consumeHeldWindowMotion(event)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch dispatch uses the same interception as generic motion, so scroll events reach the
        // handler whichever path delivers them.
        if (consumeHeldWindowMotion(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    // Scroll events are turned into window adjustments; the generic scroll axis backs up a zero vertical value.
    private boolean consumeHeldWindowMotion(MotionEvent event) {
        // Null events and every non-scroll action pass through unchanged.
        if (event == null || event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
            return false;
        }
        final float horizontal =
                event.getAxisValue(MotionEvent.AXIS_HSCROLL);
        float vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        // For example, AXIS_VSCROLL 0 with AXIS_SCROLL 1.0 is queued as vertical 1.0, while the
        // horizontal value is never substituted.
        if (vertical == 0.0f) {
            vertical = event.getAxisValue(MotionEvent.AXIS_SCROLL);
        }
        // The adjustment method's boolean result decides whether the event counts as consumed.
        return queueHeldWindowAdjustment(horizontal, vertical);
    }

    @Override
    public void onRecenter(boolean isUserInitiated) {
        super.onRecenter(isUserInitiated);
        // Only a user-initiated recenter, after the game has started and the game panel entity
        // exists, moves the workspace.
        if (!isUserInitiated || !spatialGameStarted || gamePanelEntity == null) {
            return;
        }
        // The workspace recenter is posted 120 ms later through the decor view, so it runs on the
        // UI thread outside this callback; without a decor view it runs at once.
        final android.view.Window window = getWindow();
        final View decor = window == null ? null : window.getDecorView();
        if (decor != null) {
            decor.postDelayed(
                    this::recenterWorkspaceAfterSystemRequest,
                    120L);
            return;
        }
        recenterWorkspaceAfterSystemRequest();
    }

    private void handleSpatialPointer(PointerEvent event) {
        if (isSpatialSplashBlockingGame()) {
            return;
        }
        // Recomputed on every event, scroll-only ones included, so a hand event after a controller
        // event clears the haptic target.
        activeControllerSource = controllerPointerSource(event);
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
                    showToolbarCore(handPointer ? TOOLBAR_AUTO_HIDE_HAND_MILLIS : TOOLBAR_AUTO_HIDE_CONTROLLER_MILLIS);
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
        if (now - lastPoseSaveMillis < POSE_SAVE_INTERVAL_MILLIS) {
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
            // The panel may be between scene states; ignore one persistence frame only.
            Log.d("QuestSpatial", "table pose is temporarily unavailable", error);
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
        if (now - lastRadarPoseSaveMillis < POSE_SAVE_INTERVAL_MILLIS) {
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
            Log.d("QuestSpatial", "radar pose is temporarily unavailable", error);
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
        if (now - lastSidebarPoseSaveMillis < POSE_SAVE_INTERVAL_MILLIS) {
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
            Log.d("QuestSpatial", "sidebar pose is temporarily unavailable", error);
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
        if (now - lastSelectionInfoPoseSaveMillis < POSE_SAVE_INTERVAL_MILLIS) {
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
            Log.d("QuestSpatial", "selection information pose is temporarily unavailable", error);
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

    /**
     * Does nothing unless arrangement mode is on and the table entity exists; a null table pose also
     * stops the update before any state is stored.
     */
    private void updateWorkspaceArrangement() {
        if (!arrangementMode || gamePanelEntity == null) {
            return;
        }

        QuestSpatialPreferences.PoseState currentTablePose = readEntityPose(gamePanelEntity, tablePose);
        if (currentTablePose == null) {
            return;
        }

        QuestSpatialPreferences.PoseState currentRadarPose =
                readEntityPose(radarPanelEntity, radarPose);
        QuestSpatialPreferences.PoseState currentSidebarPose =
                readEntityPose(sidebarPanelEntity, sidebarPose);
        QuestSpatialPreferences.PoseState currentSelectionInfoPose =
                readEntityPose(selectionInfoPanelEntity, selectionInfoPose);

        // On the first update each baseline is null, so it is seeded with the current pose; samePose
        // then reports no movement, and nothing jumps.
        if (lastObservedTablePose == null) {
            lastObservedTablePose = currentTablePose;
        }
        if (lastObservedRadarPose == null) {
            lastObservedRadarPose = currentRadarPose;
        }
        if (lastObservedSidebarPose == null) {
            lastObservedSidebarPose = currentSidebarPose;
        }
        if (lastObservedSelectionInfoPose == null) {
            lastObservedSelectionInfoPose = currentSelectionInfoPose;
        }

        // Only one panel is selected, in the order table, radar, sidebar, selection info. If nothing
        // is grabbed the selection stays as it was, so stick input keeps going to the panel grabbed
        // last.
        final boolean tableIsGrabbed = isEntityGrabbed(gamePanelEntity);
        final boolean radarIsGrabbed = isEntityGrabbed(radarPanelEntity);
        final boolean sidebarIsGrabbed = isEntityGrabbed(sidebarPanelEntity);
        final boolean selectionInfoIsGrabbed = isEntityGrabbed(selectionInfoPanelEntity);
        // For example, grabbing only the sidebar sets this to true and selects target 3.
        arrangementWindowGrabbed =
                tableIsGrabbed || radarIsGrabbed || sidebarIsGrabbed || selectionInfoIsGrabbed;
        if (tableIsGrabbed) {
            setSelectedArrangementTarget(ARRANGEMENT_TARGET_TABLE);
        } else if (radarIsGrabbed) {
            setSelectedArrangementTarget(ARRANGEMENT_TARGET_RADAR);
        } else if (sidebarIsGrabbed) {
            setSelectedArrangementTarget(ARRANGEMENT_TARGET_SIDEBAR);
        } else if (selectionInfoIsGrabbed) {
            setSelectedArrangementTarget(ARRANGEMENT_TARGET_SELECTION_INFO);
        }

        // Returns null when nothing is selected or both sums are zero; otherwise it resets the sums,
        // so each stick input is applied only once.
        float[] heldWindowAdjustment = drainHeldWindowAdjustment();
        boolean tableScaledThisFrame = false;
        boolean radarScaledThisFrame = false;
        boolean sidebarScaledThisFrame = false;
        boolean selectionInfoScaledThisFrame = false;
        // Only the selected panel is adjusted, using the summed horizontal value (index 0) and
        // vertical value (index 1). The table needs no null check because the early return already
        // ensured gamePanelEntity is not null.
        if (heldWindowAdjustment != null) {
            if (selectedArrangementTarget == ARRANGEMENT_TARGET_TABLE) {
                currentTablePose = QuestSpatialWorkspace.adjustHeldWindow(
                        currentTablePose, heldWindowAdjustment[0], heldWindowAdjustment[1]);
                applyPoseToMovableEntity(gamePanelEntity, currentTablePose);
                // A panel adjusted by the stick this update may lead group movement even when no one is
                // grabbing it.
                tableScaledThisFrame = true;
            } else if (selectedArrangementTarget == ARRANGEMENT_TARGET_RADAR
                    && radarPanelEntity != null) {
                currentRadarPose = QuestSpatialWorkspace.adjustHeldWindow(
                        currentRadarPose, heldWindowAdjustment[0], heldWindowAdjustment[1]);
                applyPoseToMovableEntity(radarPanelEntity, currentRadarPose);
                radarScaledThisFrame = true;
            } else if (selectedArrangementTarget == ARRANGEMENT_TARGET_SIDEBAR
                    && sidebarPanelEntity != null) {
                currentSidebarPose = QuestSpatialWorkspace.adjustHeldWindow(
                        currentSidebarPose, heldWindowAdjustment[0], heldWindowAdjustment[1]);
                applyPoseToMovableEntity(sidebarPanelEntity, currentSidebarPose);
                sidebarScaledThisFrame = true;
            } else if (selectedArrangementTarget == ARRANGEMENT_TARGET_SELECTION_INFO
                    && selectionInfoPanelEntity != null) {
                currentSelectionInfoPose = QuestSpatialWorkspace.adjustHeldWindow(
                        currentSelectionInfoPose,
                        heldWindowAdjustment[0],
                        heldWindowAdjustment[1]);
                applyPoseToMovableEntity(selectionInfoPanelEntity, currentSelectionInfoPose);
                selectionInfoScaledThisFrame = true;
            }
        }

        // A panel leads if it is grabbed now, was grabbed last update, or was adjusted this update,
        // and its pose differs from its baseline. Candidates are checked in the order table, radar,
        // sidebar, selection info, and only the first leads. The others are moved with followTable,
        // from the leader's old and new pose.
        if (groupMovementEnabled) {
            final boolean tableMoved = !samePose(lastObservedTablePose, currentTablePose);
            final boolean radarMoved = !samePose(lastObservedRadarPose, currentRadarPose);
            final boolean sidebarMoved = !samePose(lastObservedSidebarPose, currentSidebarPose);
            final boolean selectionInfoMoved =
                    !samePose(lastObservedSelectionInfoPose, currentSelectionInfoPose);

            // The first moved panel that is being handled leads; the others follow it.
            if ((tableIsGrabbed || tableWasGrabbed || tableScaledThisFrame) && tableMoved) {
                currentRadarPose = QuestSpatialWorkspace.followTable(
                        lastObservedTablePose, currentTablePose, currentRadarPose);
                currentSidebarPose = QuestSpatialWorkspace.followTable(
                        lastObservedTablePose, currentTablePose, currentSidebarPose);
                currentSelectionInfoPose = QuestSpatialWorkspace.followTable(
                        lastObservedTablePose, currentTablePose, currentSelectionInfoPose);
                applyPoseToMovableEntity(radarPanelEntity, currentRadarPose);
                applyPoseToMovableEntity(sidebarPanelEntity, currentSidebarPose);
                applyPoseToMovableEntity(selectionInfoPanelEntity, currentSelectionInfoPose);
            } else if ((radarIsGrabbed || radarWasGrabbed || radarScaledThisFrame)
                    && radarMoved) {
                currentTablePose = QuestSpatialWorkspace.followTable(
                        lastObservedRadarPose, currentRadarPose, currentTablePose);
                currentSidebarPose = QuestSpatialWorkspace.followTable(
                        lastObservedRadarPose, currentRadarPose, currentSidebarPose);
                currentSelectionInfoPose = QuestSpatialWorkspace.followTable(
                        lastObservedRadarPose, currentRadarPose, currentSelectionInfoPose);
                applyPoseToMovableEntity(gamePanelEntity, currentTablePose);
                applyPoseToMovableEntity(sidebarPanelEntity, currentSidebarPose);
                applyPoseToMovableEntity(selectionInfoPanelEntity, currentSelectionInfoPose);
            } else if ((sidebarIsGrabbed || sidebarWasGrabbed || sidebarScaledThisFrame)
                    && sidebarMoved) {
                currentTablePose = QuestSpatialWorkspace.followTable(
                        lastObservedSidebarPose, currentSidebarPose, currentTablePose);
                currentRadarPose = QuestSpatialWorkspace.followTable(
                        lastObservedSidebarPose, currentSidebarPose, currentRadarPose);
                currentSelectionInfoPose = QuestSpatialWorkspace.followTable(
                        lastObservedSidebarPose, currentSidebarPose, currentSelectionInfoPose);
                applyPoseToMovableEntity(gamePanelEntity, currentTablePose);
                applyPoseToMovableEntity(radarPanelEntity, currentRadarPose);
                applyPoseToMovableEntity(selectionInfoPanelEntity, currentSelectionInfoPose);
            } else if ((selectionInfoIsGrabbed
                            || selectionInfoWasGrabbed
                            || selectionInfoScaledThisFrame)
                    && selectionInfoMoved) {
                currentTablePose = QuestSpatialWorkspace.followTable(
                        lastObservedSelectionInfoPose, currentSelectionInfoPose, currentTablePose);
                currentRadarPose = QuestSpatialWorkspace.followTable(
                        lastObservedSelectionInfoPose, currentSelectionInfoPose, currentRadarPose);
                currentSidebarPose = QuestSpatialWorkspace.followTable(
                        lastObservedSelectionInfoPose, currentSelectionInfoPose, currentSidebarPose);
                applyPoseToMovableEntity(gamePanelEntity, currentTablePose);
                applyPoseToMovableEntity(radarPanelEntity, currentRadarPose);
                applyPoseToMovableEntity(sidebarPanelEntity, currentSidebarPose);
            }
        }

        // The dock preview is shown only with group movement off, for the first grabbed panel among
        // radar, sidebar and selection info that nearestDockAnchor finds an anchor for.
        // setDockPreviewTarget repaints the handles only when the value changes.
        int currentDockPreview = ARRANGEMENT_TARGET_NONE;
        if (!groupMovementEnabled) {
            if (radarIsGrabbed
                    && nearestDockAnchor(ARRANGEMENT_TARGET_RADAR,
                            currentTablePose, currentRadarPose) != null) {
                currentDockPreview = ARRANGEMENT_TARGET_RADAR;
            } else if (sidebarIsGrabbed
                    && nearestDockAnchor(ARRANGEMENT_TARGET_SIDEBAR,
                            currentTablePose, currentSidebarPose) != null) {
                currentDockPreview = ARRANGEMENT_TARGET_SIDEBAR;
            } else if (selectionInfoIsGrabbed
                    && nearestDockAnchor(ARRANGEMENT_TARGET_SELECTION_INFO,
                            currentTablePose, currentSelectionInfoPose) != null) {
                currentDockPreview = ARRANGEMENT_TARGET_SELECTION_INFO;
            }
        }
        setDockPreviewTarget(currentDockPreview);

        // Snapping happens only on the release edge (grabbed last update, not now). The panel's docked
        // flag is updated either way, and a found anchor replaces the pose and is applied to the
        // entity.
        boolean panelSnappedThisFrame = false;
        if (!groupMovementEnabled && radarWasGrabbed && !radarIsGrabbed) {
            QuestSpatialPreferences.PoseState snapped =
                    nearestDockAnchor(ARRANGEMENT_TARGET_RADAR, currentTablePose, currentRadarPose);
            radarDocked = snapped != null;
            if (snapped != null) {
                currentRadarPose = snapped;
                applyPoseToMovableEntity(radarPanelEntity, currentRadarPose);
                panelSnappedThisFrame = true;
            }
        }
        if (!groupMovementEnabled && sidebarWasGrabbed && !sidebarIsGrabbed) {
            QuestSpatialPreferences.PoseState snapped =
                    nearestDockAnchor(ARRANGEMENT_TARGET_SIDEBAR, currentTablePose, currentSidebarPose);
            sidebarDocked = snapped != null;
            if (snapped != null) {
                currentSidebarPose = snapped;
                applyPoseToMovableEntity(sidebarPanelEntity, currentSidebarPose);
                panelSnappedThisFrame = true;
            }
        }
        if (!groupMovementEnabled && selectionInfoWasGrabbed && !selectionInfoIsGrabbed) {
            QuestSpatialPreferences.PoseState snapped =
                    nearestDockAnchor(
                            ARRANGEMENT_TARGET_SELECTION_INFO, currentTablePose, currentSelectionInfoPose);
            selectionInfoDocked = snapped != null;
            if (snapped != null) {
                currentSelectionInfoPose = snapped;
                applyPoseToMovableEntity(selectionInfoPanelEntity, currentSelectionInfoPose);
                panelSnappedThisFrame = true;
            }
        }

        // A release of any panel counts here, the table included, even though the table never snaps.
        boolean grabReleasedThisFrame =
                (tableWasGrabbed && !tableIsGrabbed)
                        || (radarWasGrabbed && !radarIsGrabbed)
                        || (sidebarWasGrabbed && !sidebarIsGrabbed)
                        || (selectionInfoWasGrabbed && !selectionInfoIsGrabbed);

        // Runs before arrangementInputSource is cleared below, so the haptic can still reach the input
        // that released the panel.
        if (panelSnappedThisFrame) {
            playDockSnapHaptic();
        }

        if (grabReleasedThisFrame) {
            arrangementInputSource = null;
        }

        // Stores the adjusted, followed and snapped poses as the baselines below, so the next
        // update does not see these changes as user movement; the saved poses are left for the
        // persist methods to compare against, so the change is saved.

        // Stored only after every release-edge check above has used the old values.
        tableWasGrabbed = tableIsGrabbed;
        radarWasGrabbed = radarIsGrabbed;
        sidebarWasGrabbed = sidebarIsGrabbed;
        selectionInfoWasGrabbed = selectionInfoIsGrabbed;

        lastObservedTablePose = currentTablePose;
        lastObservedRadarPose = currentRadarPose;
        lastObservedSidebarPose = currentSidebarPose;
        lastObservedSelectionInfoPose = currentSelectionInfoPose;
    }

    /**
     * Returns null if either pose is null or the target is not 2, 3 or 4, so the table and "none"
     * never dock. Otherwise it asks QuestSpatialWorkspace.nearestAnchor using a vertical offset for
     * each panel type; callers treat a null result as no dock.
     */
    private QuestSpatialPreferences.PoseState nearestDockAnchor(
            final int target,
            final QuestSpatialPreferences.PoseState table,
            final QuestSpatialPreferences.PoseState panel) {
        if (table == null || panel == null) {
            return null;
        }

        // Vertical offset of the dock anchor for each panel type.
        final float dockDropHeight;
        if (target == ARRANGEMENT_TARGET_RADAR) {
            dockDropHeight = 0.05000007f;
        } else if (target == ARRANGEMENT_TARGET_SIDEBAR) {
            dockDropHeight = 0.0f;
        } else if (target == ARRANGEMENT_TARGET_SELECTION_INFO) {
            dockDropHeight = -0.42999995f;
        } else {
            return null;
        }

        return QuestSpatialWorkspace.nearestAnchor(table, panel, dockDropHeight);
    }

    /**
     * Skipped when haptics are off or the snap input is not a controller entity, null included. Any
     * failure is logged at debug level and swallowed, so the arrangement update goes on.
     */
    private void playDockSnapHaptic() {
        if (hapticsMode == 0) {
            return;
        }

        Entity source = arrangementInputSource;
        if (!isControllerEntity(source)) {
            return;
        }

        try {
            IsdkPanelHandleHaptics.INSTANCE.playSelectHapticFeedback(getScene().getSpatialInterface(), source);
        } catch (Throwable error) {
            Log.d("QuestSpatial", "Dock snap haptic unavailable for current input", error);
        }
    }

    /**
     * Same guards as the dock-snap haptic, but it uses activeControllerSource.
     */
    private void playTacticalUiHaptic() {
        if (hapticsMode == 0) {
            return;
        }

        Entity source = activeControllerSource;
        if (!isControllerEntity(source)) {
            return;
        }

        try {
            IsdkPanelHandleHaptics.INSTANCE.playSelectHapticFeedback(getScene().getSpatialInterface(), source);
        } catch (Throwable error) {
            Log.d("QuestSpatial", "Tactical console haptic unavailable", error);
        }
    }

    /**
     * True only when the entity has a component of class Controller. A null entity, a missing
     * component or any exception during the lookup gives false.
     */
    private boolean isControllerEntity(Entity source) {
        if (source == null) {
            return false;
        }
        try {
            ComponentBase controller =
                    source.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                            Reflection.getOrCreateKotlinClass(Controller.class));
            return controller instanceof Controller;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns false only when arrangement mode is off. Every other call returns true, whether the
     * sample was added, dropped as a repeat, or arrived before any panel was selected; that early
     * sample is logged but never queued.
     */
    private boolean queueHeldWindowAdjustment(float horizontal, float vertical) {
        if (!arrangementMode) {
            return false;
        }
        if (selectedArrangementTarget == ARRANGEMENT_TARGET_NONE) {
            logWindowAdjustmentRoute("received before a window was selected", horizontal, vertical);
            return true;
        }
        synchronized (windowAdjustmentLock) {
            long now = android.os.SystemClock.elapsedRealtimeNanos();
            long elapsed = now - lastWindowAdjustmentSampleNanos;
            // For example, the sample (0.5, 0) arriving again 5 ms after an accepted (0.5, 0) is
            // dropped. Arriving 9 ms later it is accepted and added.
            if (elapsed < 8_000_000L
                    && Math.abs(horizontal - lastWindowAdjustmentHorizontal) < 0.0001f
                    && Math.abs(vertical - lastWindowAdjustmentVertical) < 0.0001f) {
                // Skip an identical sample arriving again within 8 ms.
                return true;
            }
            lastWindowAdjustmentSampleNanos = now;
            lastWindowAdjustmentHorizontal = horizontal;
            lastWindowAdjustmentVertical = vertical;
            // The sums are clamped after each addition. For example, a pending 0.8 plus 0.5 gives 1.0,
            // not 1.3, so a burst of samples cannot build up more than a full stick deflection.
            pendingWindowScaleInput = clampAccumulatedStick(pendingWindowScaleInput + horizontal);
            pendingWindowDepthInput = clampAccumulatedStick(pendingWindowDepthInput + vertical);
        }
        logWindowAdjustmentRoute("accepted", horizontal, vertical);
        return true;
    }

    /**
     * Logs at most once per 500 ms; messages in between are dropped, not counted. The timestamp
     * moves forward only when a line is actually written.
     */
    private void logWindowAdjustmentRoute(String state, float horizontal, float vertical) {
        long now = android.os.SystemClock.uptimeMillis();
        if (now - lastWindowAdjustmentLogMillis < 500L) {
            return;
        }
        lastWindowAdjustmentLogMillis = now;
        Log.i(
                "QuestSpatial",
                "window-stick "
                        + state
                        + " h="
                        + horizontal
                        + " v="
                        + vertical
                        + " semanticGrab="
                        + spatialPanelGrabActive
                        + " componentGrab="
                        + arrangementWindowGrabbed);
    }

    /**
     * Reads and resets both sums in one lock hold, so a sample queued at the same time lands either
     * in this drain or in the next, and is never lost between the read and the reset.
     */
    private float[] drainHeldWindowAdjustment() {
        if (selectedArrangementTarget == ARRANGEMENT_TARGET_NONE) {
            return null;
        }
        synchronized (windowAdjustmentLock) {
            if (pendingWindowScaleInput == 0.0f && pendingWindowDepthInput == 0.0f) {
                return null;
            }
            float[] adjustment = new float[]{
                    pendingWindowScaleInput,
                    pendingWindowDepthInput
            };
            pendingWindowScaleInput = 0.0f;
            pendingWindowDepthInput = 0.0f;
            return adjustment;
        }
    }

    /**
     * Also zeroes the last-sample time, so the first sample after a clear is far outside the 8 ms
     * window and is never dropped as a repeat.
     */
    private void clearHeldWindowAdjustment() {
        synchronized (windowAdjustmentLock) {
            pendingWindowScaleInput = 0.0f;
            pendingWindowDepthInput = 0.0f;
            lastWindowAdjustmentSampleNanos = 0L;
            lastWindowAdjustmentHorizontal = 0.0f;
            lastWindowAdjustmentVertical = 0.0f;
        }
    }

    /**
     * Keeps a value within [-1, 1]; for example, -1.7 becomes -1.0.
     */
    private static float clampAccumulatedStick(float value) {
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    /**
     * Enables or disables the grab and resize components and shows or hides the handle, writing each
     * changed component back with setComponent. Missing components are skipped. Leaving arrangement
     * mode also resets the entity's movable interaction state. An exception is logged as a warning,
     * and the remaining steps for that entity are skipped.
     */
    private void applyArrangementModeToEntity(Entity entity) {
        if (entity == null) {
            return;
        }

        try {
            ComponentBase grabbableComponent = entity
                    .getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(Reflection.getOrCreateKotlinClass(IsdkGrabbable.class));
            if (grabbableComponent instanceof IsdkGrabbable) {
                IsdkGrabbable grabbable = (IsdkGrabbable) grabbableComponent;
                grabbable.setEnabled(arrangementMode);
                entity.setComponent(grabbable);
            }

            ComponentBase resizeComponent = entity
                    .getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(Reflection.getOrCreateKotlinClass(IsdkPanelResize.class));
            if (resizeComponent instanceof IsdkPanelResize) {
                IsdkPanelResize resize = (IsdkPanelResize) resizeComponent;
                resize.setEnabled(arrangementMode);
                entity.setComponent(resize);
            }

            ComponentBase handleComponent = entity
                    .getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(Reflection.getOrCreateKotlinClass(IsdkPanelGrabHandle.class));
            if (handleComponent instanceof IsdkPanelGrabHandle) {
                IsdkPanelGrabHandle handle = (IsdkPanelGrabHandle) handleComponent;
                // This colour is provisional; applyArrangementModeToAllEntities repaints afterwards to
                // show selection and dock preview.
                handle.setColor(arrangementMode ? ARRANGE_HANDLE_IDLE : ARRANGE_HANDLE_HIDDEN);
                entity.setComponent(handle);
            }

            if (!arrangementMode) {
                resetMovableInteractionState(entity);
            }
        } catch (Throwable error) {
            Log.w("QuestSpatial", "Unable to update arrangement controls", error);
        }
    }

    private void applyArrangementModeToAllEntities() {
        applyArrangementModeToEntity(gamePanelEntity);
        applyArrangementModeToEntity(radarPanelEntity);
        applyArrangementModeToEntity(sidebarPanelEntity);
        applyArrangementModeToEntity(selectionInfoPanelEntity);
        refreshArrangementHandleColors();
    }

    /**
     * Repaints all handles only when the target changes, even though updateWorkspaceArrangement may
     * call this on every update.
     */
    private void setSelectedArrangementTarget(int target) {
        if (selectedArrangementTarget == target) {
            return;
        }
        selectedArrangementTarget = target;
        refreshArrangementHandleColors();
    }

    private void setDockPreviewTarget(int target) {
        if (dockPreviewTarget == target) {
            return;
        }
        dockPreviewTarget = target;
        refreshArrangementHandleColors();
    }

    private void refreshArrangementHandleColors() {
        updateArrangementHandleColor(gamePanelEntity, ARRANGEMENT_TARGET_TABLE);
        updateArrangementHandleColor(radarPanelEntity, ARRANGEMENT_TARGET_RADAR);
        updateArrangementHandleColor(sidebarPanelEntity, ARRANGEMENT_TARGET_SIDEBAR);
        updateArrangementHandleColor(selectionInfoPanelEntity, ARRANGEMENT_TARGET_SELECTION_INFO);
    }

    /**
     * Colour priority: hidden when arrangement mode is off, then dock preview, then active for the
     * selected panel, then idle. With group movement on and any panel selected, every panel shows as
     * active. For example, with target 2 selected and no preview, all four handles are active.
     */
    private void updateArrangementHandleColor(Entity entity, int target) {
        if (entity == null) {
            return;
        }

        final Vector4 color;
        if (!arrangementMode) {
            color = ARRANGE_HANDLE_HIDDEN;
        } else if (dockPreviewTarget == target) {
            color = ARRANGE_HANDLE_DOCK_PREVIEW;
        } else if (selectedArrangementTarget == target
                || (groupMovementEnabled && selectedArrangementTarget != ARRANGEMENT_TARGET_NONE)) {
            color = ARRANGE_HANDLE_ACTIVE;
        } else {
            color = ARRANGE_HANDLE_IDLE;
        }

        try {
            ComponentBase component =
                    entity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(Reflection.getOrCreateKotlinClass(IsdkPanelGrabHandle.class));
            if (component instanceof IsdkPanelGrabHandle) {
                IsdkPanelGrabHandle handle = (IsdkPanelGrabHandle) component;
                handle.setColor(color);
                entity.setComponent(handle);
            }
        } catch (Throwable error) {
            // A failed handle update is logged at debug level only; the handle keeps its old colour
            // until the next repaint.
            Log.d("QuestSpatial", "Arrangement handle colour temporarily unavailable", error);
        }
    }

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
        setSelectedArrangementTarget(ARRANGEMENT_TARGET_NONE);
        setDockPreviewTarget(ARRANGEMENT_TARGET_NONE);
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
        setDockPreviewTarget(ARRANGEMENT_TARGET_NONE);
        setSelectedArrangementTarget(ARRANGEMENT_TARGET_NONE);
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
        setDockPreviewTarget(ARRANGEMENT_TARGET_NONE);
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
                        TABLE_X, TABLE_Y, TABLE_Z, new Quaternion(), oldTable.scale).sanitized();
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
        Log.i("QuestSpatial", "user recenter aligned complete workspace to LOCAL_FLOOR origin");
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
            beginPassthroughBrightnessFade(MOVIE_PASSTHROUGH_BRIGHTNESS, MOVIE_DIM_FADE_IN_MILLIS);
            Log.i("QuestSpatial", "Quest movie passthrough dimming started");
        } else if (decision == QuestSpatialPassthroughDimmingController.Decision.RESTORE) {
            beginPassthroughBrightnessFade(1f, MOVIE_DIM_FADE_OUT_MILLIS);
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
        // Stored before applying, so a failure that resets to full brightness is not overwritten.
        passthroughBrightness = value;
        applyPassthroughBrightness(value);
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
        Lut lut = new Lut(PASSTHROUGH_LUT_DIMENSION);
        for (int blue = 0; blue < PASSTHROUGH_LUT_DIMENSION; ++blue) {
            for (int green = 0; green < PASSTHROUGH_LUT_DIMENSION; ++green) {
                for (int red = 0; red < PASSTHROUGH_LUT_DIMENSION; ++red) {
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


    // Keep all game/radar/sidebar/selection-info/toolbar objects alive. Snapshot
    // every observed workspace pose first so restoration is exact, not hardcoded.
    private void enterCinematicPresentation(int presentationState) {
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
                        TABLE_X, TABLE_Y, TABLE_Z, new Quaternion(),
                        Math.max(CINEMATIC_GAME_SCALE, normalGamePose.scale)).sanitized();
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
        Log.i("QuestSpatial", "presentation entered state=" + presentationState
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
        Log.i("QuestSpatial", "presentation restored exact workspace: " + reason);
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
            Log.i("QuestSpatial", "mission presentation active=" + missionActive);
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
            Log.i("QuestSpatial", "ISDK grab/select arbitration enabled; source observer=" + (isdkSystem != null));
            return true;
        } catch (Throwable t) {
            Log.e("QuestSpatial", "Unable to install ISDK grab/select arbitration", t);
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
        Log.i("QuestSpatial", "spatial shell destroyed; SDK owns panel/entity teardown");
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
                    new Transform(new Pose(new Vector3(TABLE_X, TABLE_Y, TABLE_Z), new Quaternion())));
            Log.i("QuestSpatial", "Quest startup splash entity created at LOCAL_FLOOR"
                    + "(0,1.15,+1.4), size=0.60x0.80m");
            scheduleSpatialSplashEvaluation();
        } catch (Throwable t) {
            splashController.cancel();
            splashPanelEntity = null;
            Log.w("QuestSpatial", "Quest startup splash unavailable; continuing directly", t);
        }
    }

    private boolean isSpatialSplashBlockingGame() {
        return splashController.blocksGamePresentation();
    }

    /**
     * Always clears the pending evaluation first, so at most one is queued. It then polls every 50
     * ms only while the splash still blocks the game and the activity is alive.
     */
    private void scheduleSpatialSplashEvaluation() {
        splashHandler.removeCallbacks(splashTransitionRunnable);
        if (!isSpatialSplashBlockingGame() || isFinishing() || isDestroyed()) return;
        splashHandler.postDelayed(splashTransitionRunnable, SPLASH_POLL_MILLIS);
    }

    /**
     * If the activity is ending or a flat fallback has begun, the splash is cancelled without
     * revealing anything. Otherwise the controller gets the elapsed time and a readiness flag.
     * Readiness needs both the game panel's scene object and the native side, so a missing panel
     * counts as not ready. Any decision other than REVEAL schedules another poll.
     */
    private void evaluateSpatialSplashTransition() {
        if (isFinishing() || isDestroyed() || fallbackStarted) {
            cancelSpatialSplash(false, "activity stopping");
            return;
        }
        boolean nativeReady = gamePanelSceneObject != null
                && SolreVoActivity.isSpatialNativeReady();
        QuestSpatialSplashController.Decision decision = splashController.evaluate(
                SystemClock.elapsedRealtime(), nativeReady);
        if (decision == QuestSpatialSplashController.Decision.REVEAL) {
            revealSpatialGameAfterSplash();
        } else {
            scheduleSpatialSplashEvaluation();
        }
    }

    /**
     * Proceeds only when `beginReveal` returns true, and drops any queued evaluation so the poll
     * loop stops. If any step throws, the splash entity is still destroyed and the controller
     * finished. The game panel is then forced visible so the user is not left looking at nothing.
     */
    private void revealSpatialGameAfterSplash() {
        if (!splashController.beginReveal()) return;
        splashHandler.removeCallbacks(splashTransitionRunnable);
        try {
            // Hide the splash, bring up the prepared game, then remove the splash entity.
            if (splashPanelSceneObject != null) splashPanelSceneObject.setIsVisible(false);
            activateSpatialGamePresentation();
            destroySplashEntity("successful reveal");
            splashController.finish();
            Log.i("QuestSpatial", "Quest startup splash finished; spatial game revealed");
        } catch (Throwable error) {
            Log.w("QuestSpatial", "Quest splash reveal completed with cleanup warning", error);
            destroySplashEntity("reveal recovery");
            splashController.finish();
            if (gamePanelSceneObject != null) gamePanelSceneObject.setIsVisible(true);
        }
    }

    /**
     * Does nothing once the controller no longer reports blocking. The prepared game is revealed
     * only when asked for, the game was started and no fallback is running. The splash entity is
     * destroyed in every other case.
     */
    private void cancelSpatialSplash(boolean revealPreparedGame, String reason) {
        if (!isSpatialSplashBlockingGame()) return;
        splashHandler.removeCallbacks(splashTransitionRunnable);
        splashController.cancel();
        if (revealPreparedGame && spatialGameStarted && !fallbackStarted) {
            try { activateSpatialGamePresentation(); }
            catch (Throwable error) {
                Log.w("QuestSpatial", "Prepared game could not be revealed after " + reason, error);
            }
        }
        destroySplashEntity(reason);
    }

    /**
     * Used when no splash blocks the game; a failure still makes the game panel visible rather
     * than leaving it hidden.
     */
    private void revealSpatialPresentationWithoutSplash() {
        try {
            activateSpatialGamePresentation();
        } catch (Throwable error) {
            Log.w("QuestSpatial", "Direct spatial presentation started with a warning", error);
            if (gamePanelSceneObject != null) gamePanelSceneObject.setIsVisible(true);
        }
    }

    /**
     * The stored table pose is applied first, because during a splash the panel was created parked
     * below the floor. The toolbar is hidden here and `applyToolbarMode` later decides its state.
     * The sidebar and selection-info panels wait until the intro has been shown, while the radar
     * depends only on its own setting. Native preferences are synced before the snapshots are
     * refreshed.
     */
    private void activateSpatialGamePresentation() {
        applyStoredTablePose();
        if (gamePanelSceneObject != null) gamePanelSceneObject.setIsVisible(true);
        if (toolbarPanelSceneObject != null) toolbarPanelSceneObject.setIsVisible(false);
        boolean introShown = QuestSpatialPreferences.isIntroShown(this);
        if (sidebarEnabled && introShown) createSidebarPanelEntity();
        if (radarEnabled) createRadarPanelEntity();
        if (selectionInfoEnabled && introShown) createSelectionInfoPanelEntity();
        syncNativeSpatialRadarPreference();
        syncNativeSpatialSidebarPreference();
        updateRadarSnapshot();
        updateSidebarSnapshot();
        updateSelectionInfoSnapshot();
        applyToolbarMode();
        // First launch: the support panel opens 900 ms later, posted on the decor view so it runs
        // after the game panel is shown.
        if (!introShown && getWindow() != null) {
            getWindow().getDecorView().postDelayed(() -> showSupportPanel(true), 900L);
        }
    }

    /**
     * Fields are cleared before `destroy`, so a throwing destroy still drops every reference. A
     * second call returns at the null check.
     */
    private void destroySplashEntity(String reason) {
        Entity splash = splashPanelEntity;
        splashPanelEntity = null;
        splashPanelSceneObject = null;
        splashPanelView = null;
        if (splash == null) return;
        try { splash.destroy(); }
        catch (Throwable error) {
            Log.w("QuestSpatial", "Splash entity could not be destroyed during " + reason, error);
        }
    }

    /**
     * Quad size is in metres at 800 dp per metre, so this 1.15 × 0.20 m toolbar lays out as 920 ×
     * 160 dp.
     */
    private PanelSettings toolbarPanelSettings() {
        return new UIPanelSettings(
                new QuadShapeOptions(1.15f, 0.20f),
                new DpPerMeterDisplayOptions(800.0f, 1.0f),
                new UIPanelRenderOptions(),
                new PanelStyleOptions(R.style.QuestSpatialPanelTheme),
                new PanelInputOptions());
    }

    /**
     * 0.86 × 0.90 m at 800 dp per metre gives a 688 × 720 dp layout.
     */
    private PanelSettings supportPanelSettings() {
        return new UIPanelSettings(
                new QuadShapeOptions(SUPPORT_PANEL_WIDTH_METERS, SUPPORT_PANEL_HEIGHT_METERS),
                new DpPerMeterDisplayOptions(800.0f, 1.0f),
                new UIPanelRenderOptions(),
                new PanelStyleOptions(R.style.QuestSpatialPanelTheme),
                new PanelInputOptions());
    }

    /**
     * 0.44 m square gives a 352 × 352 dp layout.
     */
    private PanelSettings radarPanelSettings() {
        return new UIPanelSettings(
                new QuadShapeOptions(0.44f, 0.44f),
                new DpPerMeterDisplayOptions(800.0f, 1.0f),
                new UIPanelRenderOptions(), new PanelStyleOptions(R.style.QuestSpatialPanelTheme),
                new PanelInputOptions());
    }

    /**
     * 0.40 × 0.66 m gives a 320 × 528 dp layout.
     */
    private PanelSettings sidebarPanelSettings() {
        return new UIPanelSettings(
                new QuadShapeOptions(0.40f, SIDEBAR_CHROME_HEIGHT_METERS),
                new DpPerMeterDisplayOptions(800.0f, 1.0f),
                new UIPanelRenderOptions(), new PanelStyleOptions(R.style.QuestSpatialPanelTheme),
                new PanelInputOptions());
    }

    /**
     * 0.58 × 0.35 m gives a 464 × 280 dp layout.
     */
    private PanelSettings selectionInfoPanelSettings() {
        return new UIPanelSettings(
                new QuadShapeOptions(0.58f, 0.35f),
                new DpPerMeterDisplayOptions(800.0f, 1.0f),
                new UIPanelRenderOptions(), new PanelStyleOptions(R.style.QuestSpatialPanelTheme),
                new PanelInputOptions());
    }

    /**
     * Guarded so only one launcher exists, and none appears once a fallback has started. It sits
     * 1.15 m up and 1.40 m along z with identity rotation, and has no grab or resize components.
     */
    private void createLauncherPanel() {
        if (launcherPanelEntity != null || fallbackStarted || isFinishing()) return;
        launcherPanelEntity = EntityExtensionsKt.createPanelEntity(Entity.Companion,
                R.id.quest_spatial_launcher_panel,
                new Transform(new Pose(new Vector3(TABLE_X, TABLE_Y, TABLE_Z),
                        new Quaternion())));
        Log.i("QuestSpatial", "launcher panel entity created for missing data: id="
                + launcherPanelEntity.getId() + " registrations=" + getPanelRegistrations().size()
                + " position=LOCAL_FLOOR(0,1.15,+1.4) identityRotation physicalSize=1.15x0.75m layout=920x600dp");

        showLauncherAfterSceneReady();
    }

    /**
     * The guards are checked before posting and again inside the runnable, because the activity
     * may start a fallback or finish in between. Missing game data routes to the launcher instead
     * of the game.
     */
    private void startSpatialGameAfterSceneReady() {
        if (!sceneReady || spatialGameStarted || fallbackStarted || isFinishing()) return;
        runOnUiThread(() -> {
            if (!sceneReady || spatialGameStarted || fallbackStarted || isFinishing()) return;
            if (!AndroidGameData.isInstalled(this)) {
                createLauncherPanel();
                return;
            }

            // Set before any further work so a repeated call cannot start a second game. It is
            // reset only on lease failure, which allows a later attempt.
            spatialGameStarted = true;
            if (launcherPanelSceneObject != null) launcherPanelSceneObject.setIsVisible(false);
            beginSpatialSplash();
            // Reserve the one native engine before any game panel is created.
            spatialLeaseGeneration = SolreVoActivity.requestSpatialPanelMode();
            // A -1 generation means no engine was reserved. The splash is cancelled without reveal
            // and play moves to the flat fallback before any game panel exists.
            if (spatialLeaseGeneration == -1L) {
                spatialGameStarted = false;
                cancelSpatialSplash(false, "SDL lease failure");
                Log.e("QuestSpatial", "Unable to reserve the one SDL engine for Spatial mode");
                openFlatFallback();
                return;
            }

            // Drop stale spatial events before the panels attach.
            nativeQuestSpatialEventsCleared = false;
            clearQuestSpatialEvents();
            warningEarcon.reset();

            try {
                // Use the persisted table pose, sanitized.
                if (tablePose == null) {
                    tablePose = QuestSpatialPreferences.loadPose(this).sanitized();
                }
                // While the splash blocks the game, the panel is parked below the floor until reveal.
                gamePanelEntity = EntityExtensionsKt.createPanelEntity(Entity.Companion,
                        R.id.quest_spatial_game_panel,
                        new Transform(isSpatialSplashBlockingGame()
                                ? new Pose(new Vector3(TABLE_X, HIDDEN_GAME_Y, TABLE_Z), new Quaternion())
                                : tablePose.toPose()
                        ),
                        movablePanelComponents(0.75f, 0.45f, 1.45f, 0.95f, tablePose.scale)
                );
                // Without a splash the stored pose is applied now; with a splash,
                // `activateSpatialGamePresentation` applies it at reveal.
                if (!isSpatialSplashBlockingGame()) applyStoredTablePose();
                applyArrangementModeToEntity(gamePanelEntity);
                // Records the pose the panel was created with as the last known table pose.
                lastObservedTablePose = tablePose;

                // The toolbar is a child of the game panel, offset 0.62 m downward in the
                // game panel's local space.
                toolbarPanelEntity = EntityExtensionsKt.createPanelEntity(Entity.Companion,
                        R.id.quest_spatial_toolbar_panel,
                        new Transform(new Pose(new Vector3(0.0f, TOOLBAR_OFFSET_Y, 0.0f), new Quaternion())),
                        new TransformParent(gamePanelEntity)
                );

                Log.i("QuestSpatial", "game panel and toolbar entities created: game=" + gamePanelEntity.getId()
                        + " toolbar=" + toolbarPanelEntity.getId()
                        + " position=LOCAL_FLOOR(0,1.15,+1.4) physicalSize=1.12x0.70m layout=896x560dp toolbarOffsetY=-0.62"
                        + " isdkGrabHandle=edges+corners resize=Simple");
                // During a splash the game appears only through the poll loop; otherwise it is
                // presented at once.
                if (isSpatialSplashBlockingGame()) scheduleSpatialSplashEvaluation();
                else revealSpatialPresentationWithoutSplash();
            } catch (Throwable error) {
                Log.e("QuestSpatial", "Unable to create game panel; using flat fallback", error);
                cancelSpatialSplash(false, "partial panel creation");
                destroySpatialGameEntitiesChildFirst("partial panel creation");
                recoverFromSpatialPanelCreationFailure(spatialLeaseGeneration, error);
            }
        });
    }

    /**
     * Requires a live game panel, so it runs only after the game has started. The pose is loaded
     * once, and the panel gets compact handles with resize bounds from 0.32 to 0.65 m on each
     * side.
     */
    private void createRadarPanelEntity() {
        if (!radarEnabled || radarPanelEntity != null || gamePanelEntity == null || fallbackStarted || isFinishing()) return;
        if (radarPose == null) {
            radarPose = QuestSpatialPreferences.loadRadarPose(this).sanitized();
        }
        radarPanelEntity = EntityExtensionsKt.createPanelEntity(Entity.Companion,
                R.id.quest_spatial_radar_panel,
                new Transform(radarPose.toPose()),
                movablePanelComponents(0.32f, 0.32f, 0.65f, 0.65f, radarPose.scale, true)
        );
        // Applied after creation and before arrangement mode, matching the order used for the game
        // panel.
        applyStoredRadarPose();
        applyArrangementModeToEntity(radarPanelEntity);
        Log.i("QuestSpatial", "radar entity created as independent movable/resizable panel with the same ISDK grab-handle path as the game panel");
    }

    /**
     * Same creation pattern as the radar, with bounds of 0.30–0.68 m wide and 0.495–1.122 m tall.
     */
    private void createSidebarPanelEntity() {
        if (!sidebarEnabled || sidebarPanelEntity != null || gamePanelEntity == null
                || fallbackStarted || isFinishing()) {
            return;
        }
        if (sidebarPose == null) {
            sidebarPose = QuestSpatialPreferences.loadSidebarPose(this).sanitized();
        }
        sidebarPanelEntity = EntityExtensionsKt.createPanelEntity(Entity.Companion,
                R.id.quest_spatial_sidebar_panel,
                new Transform(sidebarPose.toPose()),
                movablePanelComponents(0.30f, 0.495f, 0.68f, 1.122f, sidebarPose.scale, true)
        );
        applyStoredSidebarPose();
        applyArrangementModeToEntity(sidebarPanelEntity);
        // Visibility follows `sidebarPresentationReady`, so a sidebar created early stays hidden
        // until its content is ready.
        if (sidebarPanelSceneObject != null) {
            sidebarPanelSceneObject.setIsVisible(sidebarPresentationReady);
        }
        updateSidebarSnapshot();
        Log.i("QuestSpatial", "production sidebar entity created as independent movable/resizable 160x242 panel");
    }

    /**
     * Bounds are 0.42–0.92 m wide and 0.23–0.52 m tall.
     */
    private void createSelectionInfoPanelEntity() {
        if (!selectionInfoEnabled || selectionInfoPanelEntity != null
                || gamePanelEntity == null || fallbackStarted || isFinishing()) {
            return;
        }
        if (selectionInfoPose == null) {
            selectionInfoPose = QuestSpatialPreferences.loadSelectionInfoPose(this).sanitized();
        }
        selectionInfoPanelEntity = EntityExtensionsKt.createPanelEntity(Entity.Companion,
                R.id.quest_spatial_selection_info_panel,
                new Transform(selectionInfoPose.toPose()),
                movablePanelComponents(0.42f, 0.23f, 0.92f, 0.52f, selectionInfoPose.scale, true)
        );
        applyStoredSelectionInfoPose();
        applyArrangementModeToEntity(selectionInfoPanelEntity);
        // Always starts hidden; only later code shows it.
        if (selectionInfoPanelSceneObject != null) {
            selectionInfoPanelSceneObject.setIsVisible(false);
        }
        updateSelectionInfoSnapshot();
        Log.i("QuestSpatial", "selected-object information panel created as an independent movable/resizable console below the default radar pose");
    }

    /**
     * Default used for the game panel: full-size grab handles.
     */
    private ComponentBase[] movablePanelComponents(float minWidth, float minHeight,
            float maxWidth, float maxHeight, float scale) {
        return movablePanelComponents(minWidth, minHeight, maxWidth, maxHeight, scale, false);
    }

    /**
     * Grab, resize and handle colour all follow `arrangementMode` as it is when the panel is
     * created, so each caller applies the current mode right after creation. Scale is uniform on
     * all three axes from the persisted value.
     */
    private ComponentBase[] movablePanelComponents(float minWidth, float minHeight,
            float maxWidth, float maxHeight, float scale, boolean compactHitTargets) {
        IsdkPanelGrabHandle handle = compactHitTargets
                // Thinner grab handles for the smaller panels.
                ? new IsdkPanelGrabHandle(
                        new Vector4(AUXILIARY_GRAB_EDGE_METERS, AUXILIARY_GRAB_EDGE_METERS, AUXILIARY_GRAB_EDGE_METERS, AUXILIARY_GRAB_EDGE_METERS),
                        new Vector4(AUXILIARY_RESIZE_CORNER_METERS, AUXILIARY_RESIZE_CORNER_METERS, AUXILIARY_RESIZE_CORNER_METERS, AUXILIARY_RESIZE_CORNER_METERS))
                : new IsdkPanelGrabHandle();
        // Handles are only visible while arrangement mode is on.
        handle.setColor(arrangementMode ? ARRANGE_HANDLE_IDLE : ARRANGE_HANDLE_HIDDEN);
        // Simple resize keeps the panel between the given minimum and maximum sizes in metres.
        return new ComponentBase[]{
                new IsdkGrabbable(arrangementMode),
                handle,
                new IsdkPanelResize(arrangementMode, ResizeMode.Simple,
                        new Vector2(minWidth, minHeight),
                        new Vector2(maxWidth, maxHeight), true),
                new Scale(new Vector3(scale, scale, scale))
        };
    }

    /**
     * The null check makes repeated calls register only once.
     */
    private void registerSpatialActionReceiver() {
        if (spatialActionReceiver != null) return;
        spatialActionReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // The exit action hands play to the flat activity; the quit action closes the
                // spatial workspace and task.
                if ("org.solrevo.android.action.EXIT_SPATIAL_GAME".equals(intent.getAction())) {
                    requestFlatHandoff();
                } else if ("org.solrevo.android.action.QUIT_SPATIAL_APP".equals(intent.getAction())) {
                    requestSpatialAppExit();
                }
            }
        };
        // Internal broadcasts only; the receiver is not exported where the platform allows it.
        IntentFilter filter = new IntentFilter("org.solrevo.android.action.EXIT_SPATIAL_GAME");
        filter.addAction("org.solrevo.android.action.QUIT_SPATIAL_APP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(spatialActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(spatialActionReceiver, filter);
        }
    }

    /**
     * Setting `fallbackStarted` first blocks the splash, game-start and handoff paths. The lease
     * generation is cleared after the panels go, and the whole task is removed rather than just
     * this activity.
     */
    private void requestSpatialAppExit() {
        if (fallbackStarted || isFinishing() || isDestroyed()) return;
        fallbackStarted = true;
        destroySpatialGameEntitiesChildFirst("natural Exit Game");
        spatialLeaseGeneration = -1L;
        Log.i("QuestSpatial", "Natural Exit Game removed the complete Spatial workspace");
        finishAndRemoveTask();
    }

    /**
     * The generation is read before the entities are destroyed so the lease that was active can
     * still be released.
     */
    private void requestFlatHandoff() {
        if (fallbackStarted || isFinishing()) return;
        fallbackStarted = true;
        long spatialGeneration = spatialLeaseGeneration;
        // Destroy the spatial panels first; flat starts only once this generation's lease is released.
        destroySpatialGameEntitiesChildFirst("handoff");
        // -1 means no engine was ever reserved, so there is nothing to hand over and a fatal
        // fallback is shown.
        if (spatialGeneration == -1L) {
            Log.e("QuestSpatial", "Spatial handoff has no engine generation; flat launch aborted");
            showFatalFallback();
            return;
        }
        // If the pending request cancels at once, the lease is already free and flat starts now;
        // otherwise flat waits for that generation's lease to complete.
        if (SolreVoActivity.cancelModeRequest(spatialGeneration)) {
            spatialLeaseGeneration = -1L;
            startFlatGameAfterLease();
            return;
        }
        awaitSpatialLeaseThenStartFlat(spatialGeneration,
                "Spatial SDL lease did not complete; flat handoff aborted");
    }

    /**
     * The theme refreshes on every call, and outside a mission it gets player colour -1 and
     * faction 0. The logo is rebuilt only when the faction changes or its entity is missing. For
     * example, faction 1 to 0 destroys the logo and returns. A failed creation resets
     * `displayedFaction` to 0, so with faction 2 the next call skips the early return and tries
     * again.
     */
    private void updateFactionLogoPresentation() {
        boolean missionPresentation = spatialGameStarted && !fallbackStarted
                && SolreVoActivity.isSpatialMissionActive();
        int localFaction = missionPresentation ? SolreVoActivity.getSpatialFaction() : 0;
        int localPlayerColor = missionPresentation
                ? SolreVoActivity.getSpatialPlayerColor() : -1;
        // The panel theme follows the local player's colour and faction.
        updatePanelFaction(QuestSpatialPanelStyle.themeForPlayerColor(
                localPlayerColor, localFaction));
        int faction = factionLogoEnabled ? localFaction : 0;
        if (faction == displayedFaction && (faction == 0 || factionLogoEntity != null)) return;
        destroyFactionLogo("faction presentation changed");
        if (faction == 0 || gamePanelEntity == null || isFinishing() || isDestroyed()) return;
        try {
            String asset = faction == 1 ? "apk:///models/gdi_faction_badge.glb"
                    : "apk:///models/nod_faction_badge.glb";
            // The badge is a child of the game panel, 0.54 m above its centre and 0.035 m behind
            // it, scaled to 2%. It has no collision, so it never takes input meant for the panel.
            factionLogoEntity = EntityExtensionsKt.fromGLB(Entity.Companion,
                    new Mesh(Uri.parse(asset), MeshCollision.NoCollision),
                    new Transform(new Pose(new Vector3(0.0f, 0.54f, -0.035f), new Quaternion())),
                    new TransformParent(gamePanelEntity),
                    new Scale(new Vector3(0.020f, 0.020f, 0.020f)));
            displayedFaction = faction;
            // Uptime when this badge was created, kept as the start of its reveal.
            factionLogoRevealStartMillis = SystemClock.uptimeMillis();
            Log.i("QuestSpatial", (faction == 1 ? "GDI" : "Nod")
                    + " faction relief created above the game panel; collision=none");
        } catch (Throwable error) {
            factionLogoEntity = null;
            displayedFaction = 0;
            Log.w("QuestSpatial", "Unable to create faction relief", error);
        }
    }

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
        float easedProgress = 1f - (float) Math.pow(1f - progress, 3d);
        float scale = 0.98f * easedProgress + 0.02f;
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
            Log.w("QuestSpatial", "faction relief could not be removed during " + reason, error);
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

        SolreVoActivity.awaitSpatialPanelRelease(leaseGeneration, FLAT_HANDOFF_TIMEOUT_MILLIS)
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
        Log.i("QuestSpatial", "restored seated table pose x=" + tablePose.x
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
            entity.setComponent(transform);
        } else {
            entity.setComponent(new Transform(pose.toPose()));
        }
        // One scalar scale is used on all three axes, so panels are never stretched unevenly.
        Vector3 uniformScale = new Vector3(pose.scale, pose.scale, pose.scale);
        ComponentBase scale = entity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(Scale.class));
        if (scale instanceof Scale) {
            ((Scale) scale).setScale(uniformScale);
            entity.setComponent(scale);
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
            entity.setComponent(grabbable);
        }
        ComponentBase resize = entity.getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(IsdkPanelResize.class));
        if (resize instanceof IsdkPanelResize) {
            ((IsdkPanelResize) resize).setActiveResizeCorner(ResizeCornerState.NONE);
            entity.setComponent(resize);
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
            view.postDelayed(this::performRadarPoseReset, PANEL_RESET_DELAY_MILLIS);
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
            view.postDelayed(this::performSidebarPoseReset, PANEL_RESET_DELAY_MILLIS);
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
            view.postDelayed(this::performSelectionInfoPoseReset, PANEL_RESET_DELAY_MILLIS);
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
            view.postDelayed(this::performTablePoseReset, PANEL_RESET_DELAY_MILLIS);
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
            Log.i("QuestSpatial", "table pose reset to LOCAL_FLOOR(0,1.15,+1.4)");
            announceSpatialText(R.string.quest_pose_reset);
        } catch (Throwable error) {
            Log.w("QuestSpatial", "Unable to reset the table pose", error);
        }
    }

    /**
     * The settings button is added to the root outside the core cluster, so it stays reachable when
     * hideToolbarCore collapses the cluster. The method ends by showing the pan label as off and
     * applying the toolbar mode, which in mode 0 starts the 7-second hide timer.
     */
    private View createSpatialToolbarView(@NonNull Context context) {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4));
        root.setBackgroundColor(Color.rgb(22, 29, 39));
        // Like the buttons, the root never takes focus, so pointer clicks do not move focus away from
        // the game.
        root.setFocusable(false);
        root.setFocusableInTouchMode(false);

        toolbarCoreView = new LinearLayout(context);
        toolbarCoreView.setOrientation(LinearLayout.HORIZONTAL);
        toolbarCoreView.setGravity(Gravity.CENTER);
        toolbarCoreView.setFocusable(false);
        toolbarCoreView.setFocusableInTouchMode(false);

        toolbarBackButton = toolbarButton(context, R.string.quest_back_label, R.string.quest_back_accessibility,
                view -> SolreVoActivity.sendSpatialEscape());
        toolbarCoreView.addView(toolbarBackButton, toolbarButtonParams(context));

        toolbarResetButton = toolbarButton(context, R.string.quest_reset_label, R.string.quest_reset_accessibility,
                view -> resetTablePose());
        toolbarCoreView.addView(toolbarResetButton, toolbarButtonParams(context));

        toolbarBaseButton = toolbarButton(context, R.string.quest_base_label, R.string.quest_base_accessibility,
                view -> {
                    // A false return means the base could not be centred, and the only feedback is a spoken
                    // accessibility announcement.
                    if (!SolreVoActivity.centerSpatialMapOnBase()) {
                        announceSpatialText(R.string.quest_base_unavailable);
                    }
                });
        toolbarCoreView.addView(toolbarBaseButton, toolbarButtonParams(context));

        toolbarPanButton = toolbarButton(context, R.string.quest_pan_label, R.string.quest_pan_accessibility,
                view -> {
                    // The toggle returns the new native state, and the label mirrors that value rather than
                    // flipping locally, so the button cannot drift from the real mode.
                    final boolean enabled = SolreVoActivity.toggleSpatialPanMode();
                    updateToolbarPanButton(enabled);
                });
        toolbarCoreView.addView(toolbarPanButton, toolbarButtonParams(context));

        toolbarSavesButton = toolbarButton(context, R.string.quest_saves_label, R.string.quest_saves_accessibility,
                view -> SolreVoActivity.openSpatialSaveTransfer());
        toolbarCoreView.addView(toolbarSavesButton, toolbarButtonParams(context));

        toolbarFlatButton = toolbarButton(context, R.string.quest_flat_label, R.string.quest_flat_accessibility,
                view -> requestFlatHandoff());
        toolbarCoreView.addView(toolbarFlatButton, toolbarButtonParams(context));

        // Zero width with weight 1 beside the settings button's weight 0.16 gives the core about 1 /
        // 1.16 ≈ 86% of the free width, before margins.
        final LinearLayout.LayoutParams coreParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        root.addView(toolbarCoreView, coreParams);

        toolbarSettingsButton = toolbarButton(
                context, R.string.quest_ui_label, R.string.quest_ui_accessibility, view -> {
                    // Outside arrangement mode the same button opens the support panel.
                    if (arrangementMode) {
                        finishArrangementMode();
                    } else {
                        showSupportPanel(false);
                    }
                });
        final LinearLayout.LayoutParams settingsParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.16f);
        settingsParams.setMargins(dp(context, 3), 0, dp(context, 3), 0);
        root.addView(toolbarSettingsButton, settingsParams);

        // Stored after construction so announceSpatialText has a fallback target and the activity
        // holds the toolbar root.
        toolbarPanelView = root;
        updateToolbarPanButton(false);
        applyToolbarMode();
        return root;
    }

    /**
     * Does nothing before the toolbar is built. Otherwise it sets text, selected state and
     * description together and records the state that refreshSpatialLanguageUi reapplies.
     */
    private void updateToolbarPanButton(boolean enabled) {
        if (toolbarPanButton == null) {
            return;
        }
        toolbarPanEnabled = enabled;
        toolbarPanButton.setText(
                localizedString(enabled ? R.string.quest_pan_label_active : R.string.quest_pan_label));
        toolbarPanButton.setSelected(enabled);
        toolbarPanButton.setContentDescription(localizedString(enabled
                                                                                                                            ? R.string.quest_pan_accessibility_on
                                                                                                                            : R.string.quest_pan_accessibility_off));
    }

    /**
     * Posted to the UI thread and skipped once the activity is finishing or destroyed. The pan
     * button goes through updateToolbarPanButton rather than refreshToolbarButton because its label
     * depends on the current state.
     */
    private void refreshSpatialLanguageUi() {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            refreshToolbarButton(toolbarBackButton, R.string.quest_back_label, R.string.quest_back_accessibility);
            refreshToolbarButton(toolbarResetButton, R.string.quest_reset_label, R.string.quest_reset_accessibility);
            refreshToolbarButton(toolbarBaseButton, R.string.quest_base_label, R.string.quest_base_accessibility);
            refreshToolbarButton(toolbarSavesButton, R.string.quest_saves_label, R.string.quest_saves_accessibility);
            refreshToolbarButton(toolbarFlatButton, R.string.quest_flat_label, R.string.quest_flat_accessibility);
            refreshArrangementToolbarButton();
            updateToolbarPanButton(toolbarPanEnabled);
            if (supportPanelView != null) {
                renderSupportPanel();
            }
            if (launcherPanelView != null) {
                refreshLauncherPanelView();
            }
            if (radarPanelView != null) {
                radarPanelView.refreshLanguage();
            }
            if (sidebarPanelView != null) {
                sidebarPanelView.refreshLanguage();
            }
            if (selectionInfoPanelView != null) {
                selectionInfoPanelView.refreshLanguage();
            }
        });
    }

    /**
     * Null-safe so it can run before the toolbar exists; the tooltip reuses the accessibility
     * description.
     */
    private void refreshToolbarButton(@Nullable Button button, @StringRes int text,
            @StringRes int description) {
        if (button == null) {
            return;
        }
        button.setText(localizedString(text));
        button.setContentDescription(localizedString(description));
        button.setTooltipText(localizedString(description));
    }

    private Button toolbarButton(Context context, @StringRes int text, @StringRes int description, View.OnClickListener listener) {
        final Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(localizedString(text));
        button.setTextColor(Color.WHITE);
        button.setTextSize(15f);
        button.setContentDescription(localizedString(description));
        button.setTooltipText(localizedString(description));
        // Enforces a 52 dp minimum touch height for every toolbar button.
        button.setMinHeight(dp(context, 52));
        button.setOnClickListener(listener);
        // Toolbar buttons react to clicks only and never take focus.
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
        button.setClickable(true);
        return button;
    }

    /**
     * Same weight as the core so the six cluster buttons share width equally, with 3 dp side
     * margins.
     */
    private static LinearLayout.LayoutParams toolbarButtonParams(Context context) {
        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(dp(context, 3), 0, dp(context, 3), 0);
        return params;
    }

    /**
     * Mode 1 shows with a 0 delay, so nothing is scheduled. Mode 2 hides. Mode 0 and any other value
     * show for 7000 ms before the runnable hides the cluster.
     */
    private void applyToolbarMode() {
        if (toolbarCoreView == null) {
            return;
        }
        if (toolbarMode == 1) {
            showToolbarCore(0L);
        } else if (toolbarMode == 2) {
            hideToolbarCore();
        } else {
            showToolbarCore(7000L);
        }
    }

    /**
     * Always makes the core visible. The panel scene object's visibility comes from the toolbar
     * policy, so the panel can stay hidden during a splash, a cinematic or fallback even when the
     * core is visible.
     */
    private void showToolbarCore(long hideAfterMillis) {
        if (toolbarCoreView == null) {
            return;
        }
        toolbarCoreView.setVisibility(View.VISIBLE);
        if (toolbarPanelSceneObject != null) {
            toolbarPanelSceneObject.setIsVisible(QuestSpatialToolbarPolicy.shouldShowPanel(
                    lastMissionPresentationActive, isSpatialSplashBlockingGame(),
                    presentationController.isCinematic(), fallbackStarted));
        }
        // Without a window or decor view, no hide timer can be posted and the core simply stays
        // visible.
        final View decor = getWindow() == null ? null : getWindow().getDecorView();
        if (decor == null) {
            return;
        }
        // Removing before posting keeps at most one pending hide, so each show restarts the countdown;
        // for example, a second show 5 s in pushes the hide to 7 s after that call.
        decor.removeCallbacks(toolbarHideRunnable);
        if (hideAfterMillis > 0L && toolbarMode == 0) {
            decor.postDelayed(toolbarHideRunnable, hideAfterMillis);
        }
    }

    private void hideToolbarCore() {
        if (toolbarCoreView == null) {
            return;
        }
        // Only the inner button cluster is hidden; the toolbar panel itself stays.
        toolbarCoreView.setVisibility(View.GONE);
    }

    /**
     * Prefers the settings button because it stays visible when the core is hidden; if neither view
     * exists, the announcement is dropped silently.
     */
    private void announceSpatialText(@StringRes int resourceId) {
        final String text = localizedString(resourceId);
        if (toolbarSettingsButton != null) {
            toolbarSettingsButton.announceForAccessibility(text);
        } else if (toolbarPanelView != null) {
            toolbarPanelView.announceForAccessibility(text);
        }
    }

    /**
     * The preference is saved and the native flag synced before the panel is built. Any Throwable
     * while building rolls back the flag, the stored preference, the presentation and the snapshot,
     * and the error is logged rather than rethrown.
     */
    private void setRadarEnabled(boolean enabled) {
        radarEnabled = enabled;
        QuestSpatialPreferences.setRadarVisible(this, enabled);
        syncNativeSpatialRadarPreference();
        if (enabled) {
            try {
                // Clearing first stops ready flags from an earlier panel from carrying over to the new
                // entity.
                clearRadarPresentation();
                createRadarPanelEntity();
                updateRadarSnapshot();
            } catch (Throwable error) {
                radarEnabled = false;
                QuestSpatialPreferences.setRadarVisible(this, false);
                syncNativeSpatialRadarPreference();
                clearRadarPresentation();
                stopRadarSnapshot();
                Log.w("QuestSpatial", "Unable to enable radar panel", error);
            }
        } else {
            clearRadarPresentation();
            stopRadarSnapshot();
            destroyRadarPanelEntityForFallback();
        }
        announceSpatialText(R.string.quest_radar_saved);
    }

    /**
     * The native request is true only if every condition holds; for example, an enabled radar during
     * fallback still sends false.
     */
    private void syncNativeSpatialRadarPreference() {
        setNativeSpatialRadarPreference(radarEnabled && spatialGameStarted
                && gamePanelSceneObject != null && !fallbackStarted && !isFinishing()
                && !isDestroyed());
    }

    private void setNativeSpatialRadarPreference(boolean enabled) {
        SolreVoActivity.setSpatialRadarRequested(enabled);
    }

    /**
     * Idempotent: it returns while a snapshot already exists. The snapshot gets a main-looper
     * Handler and onRadarPresentationReady as its callback.
     */
    private void updateRadarSnapshot() {
        if (!radarEnabled || radarSnapshot != null || radarPanelView == null
                || gamePanelSceneObject == null || !auxiliaryPanelsAllowed() || isFinishing()) {
            return;
        }

        radarSnapshot = new QuestSpatialRadarSnapshot(radarPanelView, new Handler(getMainLooper()),
                this::onRadarPresentationReady);
        Log.i("QuestSpatial", "radar snapshot bound to native isolated frame bridge");
        radarSnapshot.start();
    }

    /**
     * The field is cleared before stop() so code reached during the stop sees no active snapshot.
     * Presentation is cleared first so nothing stays marked ready.
     */
    private void stopRadarSnapshot() {
        final QuestSpatialRadarSnapshot current = radarSnapshot;
        radarSnapshot = null;
        clearRadarPresentation();
        if (current != null) {
            current.stop();
        }
    }

    /**
     * The callback itself vouches for the frame, so it passes true as frame readiness and combines
     * it with native mission readiness. radarFrameReady is recorded only when all gates pass.
     */
    private void onRadarPresentationReady(boolean ready) {
        if (!ready || !auxiliaryPanelsAllowed()) {
            clearRadarPresentation();
            return;
        }
        final boolean missionReady = SolreVoActivity.isSpatialRadarReady();
        if (!QuestSpatialRadarPolicy.shouldShowExclusivePresentation(
                        radarEnabled, missionReady, true)
                || gamePanelEntity == null || fallbackStarted || isFinishing()) {
            clearRadarPresentation();
            return;
        }
        radarFrameReady = true;
        applyRadarPresentationIfReady();
    }

    /**
     * Re-evaluates the policy with the stored radarFrameReady instead of a fresh callback, so it can
     * run again after mission or fallback state changes.
     */
    private void applyRadarPresentationIfReady() {
        final boolean allowed = QuestSpatialRadarPolicy.shouldShowExclusivePresentation(
                radarEnabled, SolreVoActivity.isSpatialRadarReady(), radarFrameReady);
        if (!allowed || !auxiliaryPanelsAllowed() || gamePanelEntity == null || fallbackStarted
                || isFinishing()) {
            clearRadarPresentation();
            return;
        }
        radarPresentationReady = true;
        if (radarPanelSceneObject != null) {
            radarPanelSceneObject.setIsVisible(true);
        }
    }

    /**
     * Unlike the sidebar, the radar panel is not simply hidden here. It stays visible when auxiliary
     * panels are allowed and the policy allows it for the enabled flag and mission state, while its
     * view is marked not ready.
     */
    private void clearRadarPresentation() {
        radarPresentationReady = false;
        radarFrameReady = false;
        if (radarPanelSceneObject != null) {
            radarPanelSceneObject.setIsVisible(auxiliaryPanelsAllowed()
                    && QuestSpatialRadarPolicy.shouldShowPanel(
                            radarEnabled, SolreVoActivity.isSpatialMissionActive()));
        }
        if (radarPanelView != null) {
            radarPanelView.setRadarReady(false);
        }
    }

    /**
     * Mirrors setRadarEnabled, but stopping the snapshot also asks it to clear native state.
     */
    private void setSidebarEnabled(boolean enabled) {
        sidebarEnabled = enabled;
        QuestSpatialPreferences.setSidebarVisible(this, enabled);
        syncNativeSpatialSidebarPreference();
        if (enabled) {
            try {
                clearSidebarPresentation();
                createSidebarPanelEntity();
                updateSidebarSnapshot();
            } catch (Throwable error) {
                sidebarEnabled = false;
                QuestSpatialPreferences.setSidebarVisible(this, false);
                syncNativeSpatialSidebarPreference();
                clearSidebarPresentation();
                stopSidebarSnapshot(true);
                Log.w("QuestSpatial", "Unable to enable production sidebar", error);
            }
        } else {
            clearSidebarPresentation();
            stopSidebarSnapshot(true);
            destroySidebarPanelEntityForFallback();
        }
        // Chooses the message from the requested value, whether or not panel creation succeeded.
        announceSpatialText(enabled ? R.string.quest_sidebar_saved : R.string.quest_sidebar_classic_saved);
    }

    /**
     * References are cleared before destroy, so even a failed destroy leaves the activity without
     * them; the error is only logged.
     */
    private void destroyRadarPanelEntityForFallback() {
        final Entity radar = radarPanelEntity;
        radarPanelEntity = null;
        radarPanelSceneObject = null;
        radarPanelView = null;
        if (radar == null) {
            return;
        }
        try {
            radar.destroy();
        } catch (Throwable error) {
            Log.w("QuestSpatial", "Radar panel entity could not be removed for fallback", error);
        }
    }

    private void destroySidebarPanelEntityForFallback() {
        final Entity sidebar = sidebarPanelEntity;
        sidebarPanelEntity = null;
        sidebarPanelSceneObject = null;
        sidebarPanelView = null;
        if (sidebar == null) {
            return;
        }
        try {
            sidebar.destroy();
        } catch (Throwable error) {
            Log.w("QuestSpatial", "Sidebar panel entity could not be removed for fallback", error);
        }
    }

    /**
     * The console entity is built only once the game has started and the game panel exists;
     * otherwise only the flag and preference change.
     */
    private void setSelectionInfoEnabled(boolean enabled) {
        selectionInfoEnabled = enabled;
        QuestSpatialPreferences.setSelectionInfoVisible(this, enabled);
        if (enabled) {
            clearSelectionInfoPresentation();
            if (spatialGameStarted && gamePanelEntity != null) {
                try {
                    createSelectionInfoPanelEntity();
                    updateSelectionInfoSnapshot();
                } catch (Throwable error) {
                    selectionInfoEnabled = false;
                    QuestSpatialPreferences.setSelectionInfoVisible(this, false);
                    Log.w("QuestSpatial", "Unable to enable information console", error);
                }
            }
        } else {
            clearSelectionInfoPresentation();
            stopSelectionInfoSnapshot(true);
            final Entity selectionInfo = selectionInfoPanelEntity;
            selectionInfoPanelEntity = null;
            if (selectionInfo != null) {
                try {
                    selectionInfo.destroy();
                } catch (Throwable error) {
                    Log.w("QuestSpatial", "information console entity could not be removed", error);
                }
            }
            selectionInfoPanelSceneObject = null;
            selectionInfoPanelView = null;
        }
        announceSpatialText(enabled ? R.string.quest_selection_info_saved
                                                                : R.string.quest_selection_info_hidden);
    }

    /**
     * Same gate as the radar sync, applied to the sidebar request flag.
     */
    private void syncNativeSpatialSidebarPreference() {
        setNativeSpatialSidebarPreference(sidebarEnabled && spatialGameStarted
                && gamePanelSceneObject != null && !fallbackStarted && !isFinishing()
                && !isDestroyed());
    }

    private void setNativeSpatialSidebarPreference(boolean enabled) {
        SolreVoActivity.setSpatialSidebarRequested(enabled);
    }

    /**
     * Unlike the radar, this also needs the sidebar scene object and stays off while the support
     * panel is open.
     */
    private void updateSidebarSnapshot() {
        if (!sidebarEnabled || sidebarSnapshot != null || sidebarPanelView == null
                || sidebarPanelSceneObject == null || supportPanelOpen || !auxiliaryPanelsAllowed()
                || isFinishing()) {
            return;
        }

        sidebarSnapshot = new QuestSpatialSidebarSnapshot(sidebarPanelView, new Handler(getMainLooper()),
                this::onSidebarPresentationReady);
        Log.i("QuestSpatial", "production sidebar snapshot bound to native frame bridge");
        sidebarSnapshot.start();
    }

    private void stopSidebarSnapshot(boolean clearNativeState) {
        final QuestSpatialSidebarSnapshot current = sidebarSnapshot;
        sidebarSnapshot = null;
        clearSidebarPresentation();
        if (current != null) {
            current.stop(clearNativeState);
        }
    }

    /**
     * Any failed condition hides the sidebar instead of leaving a half-ready panel shown.
     */
    private void onSidebarPresentationReady(boolean ready) {
        if (!ready || !sidebarEnabled || supportPanelOpen || !auxiliaryPanelsAllowed()
                || !SolreVoActivity.isSpatialSidebarReady() || sidebarPanelEntity == null
                || fallbackStarted || isFinishing() || isDestroyed()) {
            clearSidebarPresentation();
            return;
        }
        sidebarPresentationReady = true;
        if (sidebarPanelSceneObject != null) {
            sidebarPanelSceneObject.setIsVisible(true);
        }
    }

    /**
     * Always hides the panel and marks the view's frame not ready.
     */
    private void clearSidebarPresentation() {
        sidebarPresentationReady = false;
        if (sidebarPanelSceneObject != null) {
            sidebarPanelSceneObject.setIsVisible(false);
        }
        if (sidebarPanelView != null) {
            sidebarPanelView.setFrameReady(false);
        }
    }

    /**
     * Also requires an active native mission, so no console snapshot runs outside a mission.
     */
    private void updateSelectionInfoSnapshot() {
        if (!selectionInfoEnabled || selectionInfoSnapshot != null || selectionInfoPanelView == null
                || selectionInfoPanelSceneObject == null || !spatialGameStarted
                || !SolreVoActivity.isSpatialMissionActive() || !auxiliaryPanelsAllowed()
                || isFinishing() || isDestroyed()) {
            return;
        }

        selectionInfoSnapshot =
                new QuestSpatialSelectionInfoSnapshot(selectionInfoPanelView,
                        new Handler(getMainLooper()), this::onSelectionInfoPresentationReady);
        Log.i("QuestSpatial", "selected-object snapshot bound to native presentation bridge");
        selectionInfoSnapshot.start();
    }

    /**
     * When any gate fails, the buffer and generation are dropped and an empty frame is pushed, so
     * the console never shows a stale frame.
     */
    private void updateTacticalConsoleSnapshot() {
        if (selectionInfoPanelView == null || !selectionInfoEnabled || !spatialGameStarted
                || !SolreVoActivity.isSpatialMissionActive() || !auxiliaryPanelsAllowed()
                || isFinishing() || isDestroyed()) {
            tacticalSnapshotGeneration = 0L;
            tacticalSnapshotBuffer = null;
            if (selectionInfoPanelView != null) {
                selectionInfoPanelView.acceptTacticalFrame(AndroidTacticalSnapshot.empty());
            }
            return;
        }
        // Hidden tactical controls skip polling but keep the buffer and generation for when they
        // reappear.
        if (!selectionInfoPanelView.isTacticalControlsVisible()) {
            return;
        }
        // Only a 64-byte snapshot of layout version 1 is understood here.
        if (SolreVoActivity.androidTacticalSnapshotSize() != 64
                || SolreVoActivity.androidTacticalSnapshotVersion() != 1) {
            return;
        }
        // Allocated once as a direct little-endian buffer; the generation resets to 0 so the first
        // copied frame counts as new.
        if (tacticalSnapshotBuffer == null) {
            tacticalSnapshotBuffer =
                    ByteBuffer.allocateDirect(64).order(ByteOrder.LITTLE_ENDIAN);
            tacticalSnapshotGeneration = 0L;
        }
        // Example: with 5 stored, a return of 5 means no change and 0 or less means nothing was
        // copied, so both are skipped. A return of 6 is parsed.
        final long generation = SolreVoActivity.copyAndroidTacticalSnapshot(
                tacticalSnapshotBuffer, tacticalSnapshotGeneration);
        if (generation <= 0L || generation == tacticalSnapshotGeneration) {
            return;
        }
        final AndroidTacticalSnapshot frame = AndroidTacticalSnapshot.parse(tacticalSnapshotBuffer);
        // The parsed generation must match the returned one and the mission must be active; otherwise
        // the stored generation stays, and the next poll tries again.
        if (frame == null || frame.generation != generation || !frame.missionActive) {
            return;
        }
        // Recorded only after a frame is accepted, so a rejected parse never advances the generation.
        tacticalSnapshotGeneration = generation;
        selectionInfoPanelView.acceptTacticalFrame(frame);
    }

    /**
     * Tears down the selection-info feed. The snapshot reference is taken into a local and the
     * fields are nulled before anything is stopped, so callbacks that arrive during the stop already
     * see no active snapshot. Native tactical controls are cleared first, only when the caller asks
     * for it, and the same flag is then passed to the snapshot's own stop.
     */
    private void stopSelectionInfoSnapshot(boolean clearNativeState) {
        QuestSpatialSelectionInfoSnapshot current = selectionInfoSnapshot;
        selectionInfoSnapshot = null;
        tacticalSnapshotBuffer = null;
        tacticalSnapshotGeneration = 0L;
        if (clearNativeState) {
            SolreVoActivity.clearAndroidTacticalControls();
        }
        clearSelectionInfoPresentation();
        if (current != null) {
            current.stop(clearNativeState);
        }
    }

    /**
     * Called when a snapshot frame either becomes presentable or stops being presentable. Anything
     * other than a ready, live frame hides the panel. So does a frame that arrives after the feature
     * was disabled, the activity fell back, or the mission ended. A stale frame therefore cannot
     * reveal the panel.
     */
    private void onSelectionInfoPresentationReady(QuestSpatialSelectionInfoSnapshot.Frame frame, boolean ready) {
        // Only a live frame may reveal the panel while the mission and the panel are still active.
        if (ready && frame != null && frame.isLiveFrame() && selectionInfoEnabled && selectionInfoPanelEntity != null && !fallbackStarted && spatialGameStarted && SolreVoActivity.isSpatialMissionActive() && auxiliaryPanelsAllowed() && !isFinishing() && !isDestroyed()) {
            // The ready flag is set before the apply step, because the apply step checks this flag again
            // along with the current state.
            selectionInfoPresentationReady = true;
            applySelectionInfoPresentationIfReady();
            return;
        }
        clearSelectionInfoPresentation();
    }

    /**
     * Checks the whole gate again rather than trusting the ready flag alone, because settings or
     * mission state may have changed since the frame arrived. If any condition fails, the panel is
     * cleared, which also resets the ready flag. A later frame must then set it again before the
     * panel can reappear.
     */
    private void applySelectionInfoPresentationIfReady() {
        boolean visible = selectionInfoEnabled && selectionInfoPresentationReady && spatialGameStarted && SolreVoActivity.isSpatialMissionActive() && auxiliaryPanelsAllowed() && selectionInfoPanelEntity != null && !fallbackStarted && !isFinishing() && !isDestroyed();
        if (!visible) {
            clearSelectionInfoPresentation();
            return;
        }
        // The scene object can still be null while the panel entity exists. In that case nothing is
        // shown yet.
        if (selectionInfoPanelSceneObject != null) {
            selectionInfoPanelSceneObject.setIsVisible(true);
        }
    }

    /**
     * Hides the panel and tells its view the current frame is no longer ready. Each step is
     * null-guarded, so this is safe to call before either object has been created.
     */
    private void clearSelectionInfoPresentation() {
        selectionInfoPresentationReady = false;
        if (selectionInfoPanelSceneObject != null) {
            selectionInfoPanelSceneObject.setIsVisible(false);
        }
        if (selectionInfoPanelView != null) {
            selectionInfoPanelView.setFrameReady(false);
        }
    }

    /**
     * Opens the support panel in instructions or settings mode. It does nothing without a game panel
     * entity, after fallback has started, or while the activity is finishing. The sidebar is
     * suspended and the toolbar is shown before the panel entity is created.
     */
    private void showSupportPanel(boolean instructions) {
        if (gamePanelEntity == null || fallbackStarted || isFinishing()) {
            return;
        }
        // The mode and open flags are set before the entity exists, because the view factory and
        // renderSupportPanel read them when they build the content.
        supportPanelInstructions = instructions;
        supportPanelOpen = true;
        suspendSidebarForSupportPanel();
        showToolbarCore(0L);
        // The entity is created only once and then reused on later openings; hideSupportPanel only
        // makes it invisible.
        if (supportPanelEntity == null) {
            try {
                // The transform is relative to the game panel entity through TransformParent, so the
                // support panel follows the game panel when the game panel moves.
                supportPanelEntity = EntityExtensionsKt.createPanelEntity(Entity.Companion, R.id.quest_spatial_support_panel, new Transform(new Pose(new Vector3(SUPPORT_PANEL_OFFSET_X, 0.0F, SUPPORT_PANEL_OFFSET_Z), new Quaternion(0.0F, SUPPORT_PANEL_YAW_DEGREES, 0.0F))), new TransformParent(gamePanelEntity));
                Log.i("QuestSpatial", "support panel entity created mode=" + (instructions ? "instructions" : "settings"));
            } catch (Throwable error) {
                // If creation fails, the open flag is rolled back so other code does not treat the panel
                // as open.
                supportPanelOpen = false;
                Log.w("QuestSpatial", "Unable to create support panel", error);
                return;
            }
        }
        // The scene object may still be null on the first opening, so visibility is only forced here
        // when a scene object already exists.
        if (supportPanelSceneObject != null) {
            supportPanelSceneObject.setIsVisible(true);
        }
        renderSupportPanel();
    }

    /**
     * Removes the sidebar while the support panel is open. The sidebar pose is saved first, because
     * after destroy() there is no entity to read it from.
     */
    private void suspendSidebarForSupportPanel() {
        lastSidebarPoseSaveMillis = 0L;
        persistCurrentSidebarPoseIfNeeded();
        // Stops the sidebar snapshot without clearing native state, so hideSupportPanel can restart it
        // later.
        stopSidebarSnapshot(false);
        Entity sidebar = sidebarPanelEntity;
        // The field is nulled before destroy(), so other code never sees an entity that is being
        // destroyed.
        sidebarPanelEntity = null;
        if (sidebar != null) {
            try {
                sidebar.destroy();
            } catch (Throwable error) {
                Log.w("QuestSpatial", "sidebar entity could not be suspended for the support panel", error);
            }
        }
        // References to the old scene object and view are dropped so they are not reused with the next
        // sidebar entity.
        sidebarPanelSceneObject = null;
        sidebarPanelView = null;
        // No sidebar grab can continue once its entity is gone, so the grab flag is reset.
        spatialPanelGrabActive = false;
    }

    /**
     * Closes the support panel. Passing true records the intro as shown, but only if the panel was
     * in instructions mode. The settings close button passes false.
     */
    private void hideSupportPanel(boolean markInstructionsSeen) {
        if (markInstructionsSeen && supportPanelInstructions) {
            QuestSpatialPreferences.setIntroShown(this);
        }
        supportPanelOpen = false;
        if (supportPanelSceneObject != null) {
            supportPanelSceneObject.setIsVisible(false);
        }
        // Restores the toolbar visibility from the saved mode, undoing the showToolbarCore call made
        // when the panel opened.
        applyToolbarMode();
        // The sidebar comes back only when the sidebar feature is enabled. Otherwise it stays absent
        // after the panel closes.
        if (sidebarEnabled) {
            createSidebarPanelEntity();
            updateSidebarSnapshot();
        }
    }

    /**
     * Creates the root view of the support panel and stores it in supportPanelView.
     * renderSupportPanel fills and refills that stored view.
     */
    private View createSupportPanelView(Context context) {
        final LinearLayout root;
        root = new SupportPanelLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(context, 18), dp(context, 14), dp(context, 18), dp(context, 14));
        root.setBackgroundColor(Color.rgb(22, 29, 39));
        // Minimum size matches the support panel's expected surface geometry.
        root.setMinimumWidth(dp(context, SUPPORT_PANEL_WIDTH_DP));
        root.setMinimumHeight(dp(context, SUPPORT_PANEL_HEIGHT_DP));
        root.setClipChildren(false);
        root.setClipToPadding(false);
        // Making the root clickable and focusable lets the panel keep input and focus while child
        // views are being replaced.
        root.setClickable(true);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        supportPanelView = root;
        renderSupportPanel();
        return root;
    }

    /**
     * Only logs diagnostics. The surface is valid only when the panel, its surface and the surface's
     * isValid() all pass.
     */
    private void logSupportPanelSurface(View root, PanelSceneObject panel) {
        if (root == null) {
            return;
        }
        boolean surfaceValid = panel != null && panel.surface() != null && panel.surface().isValid();
        Log.i("QuestSpatial", "support surface geometry view=" + root.getWidth() + "x" + root.getHeight() + " expected=688x720dp physical=" + SUPPORT_PANEL_WIDTH_METERS + "x" + SUPPORT_PANEL_HEIGHT_METERS + "m surfaceValid=" + surfaceValid);
    }

    /**
     * Rebuilds the whole panel content for the current mode. Every state toggle calls this again, so
     * labels, the enabled state and the checked state always match the current fields.
     */
    private void renderSupportPanel() {
        if (supportPanelView == null) {
            return;
        }
        // The null check is repeated inside the posted task, because the field could change between
        // posting the task and running it.
        runOnUiThread(() -> {
            if (supportPanelView == null) {
                return;
            }
            final LinearLayout root;
            root = supportPanelView;
            // Old children are removed first, so repeated renders do not stack duplicate controls.
            root.removeAllViews();
            if (supportPanelInstructions) {
                final TextView title;
                title = supportText(root, R.string.quest_instructions_title, 22F);
                title.setGravity(Gravity.CENTER);
                root.addView(title, wrapParams(root.getContext(), dp(root.getContext(), 5)));
                final TextView body;
                body = new TextView(root.getContext());
                body.setText(localizedString(R.string.quest_instructions_text));
                body.setTextColor(Color.WHITE);
                body.setTextSize(16F);
                body.setGravity(Gravity.CENTER_VERTICAL);
                body.setPadding(dp(root.getContext(), 5), 0, dp(root.getContext(), 5), 0);
                final ScrollView scroll;
                scroll = new ScrollView(root.getContext());
                scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // A weight of 1 with zero height lets the scrolling instructions fill whatever space the
                // title and close button leave.
                root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));
                final Button close;
                close = supportButton(root, R.string.quest_instructions_close, R.string.quest_instructions_close, v -> hideSupportPanel(true));
                root.addView(close, buttonParams(root.getContext(), 0));
                // Focus goes to the close button, so the instructions can be dismissed without scrolling.
                close.requestFocus();
                return;
            }
            final TextView title;
            title = supportText(root, R.string.quest_toolbar_settings_title, 22F);
            title.setGravity(Gravity.CENTER);
            root.addView(title, wrapParams(root.getContext(), dp(root.getContext(), 3)));
            final TextView explanation;
            explanation = new TextView(root.getContext());
            explanation.setText(localizedString(R.string.quest_toolbar_settings_explanation));
            explanation.setTextColor(Color.WHITE);
            explanation.setTextSize(14F);
            explanation.setGravity(Gravity.CENTER);
            root.addView(explanation, wrapParams(root.getContext(), dp(root.getContext(), 5)));
            final LinearLayout settingsContent;
            settingsContent = new LinearLayout(root.getContext());
            settingsContent.setOrientation(LinearLayout.VERTICAL);
            settingsContent.setGravity(Gravity.CENTER_HORIZONTAL);
            Button arrangeButton;
            arrangeButton = supportButton(root, R.string.quest_arrange_start, R.string.quest_arrange_start_accessibility, v -> startArrangementMode());
            settingsContent.addView(arrangeButton, buttonParams(root.getContext(), 0));
            Button groupButton;
            // The label shows the current flag, and the click inverts it.
            groupButton = supportButton(root, groupMovementEnabled ? R.string.quest_group_enable : R.string.quest_group_disable,
                                                                    R.string.quest_group_accessibility, v -> setGroupMovement(!groupMovementEnabled));
            groupButton.setSelected(groupMovementEnabled);
            groupButton.setActivated(groupMovementEnabled);
            settingsContent.addView(groupButton, buttonParams(root.getContext(), 0));
            final TextView layoutTitle;
            layoutTitle = supportText(root, R.string.quest_layout_title, 16F);
            layoutTitle.setGravity(Gravity.CENTER);
            settingsContent.addView(layoutTitle, wrapParams(root.getContext(), dp(root.getContext(), 2)));
            LinearLayout layoutRowOne;
            layoutRowOne = new LinearLayout(root.getContext());
            layoutRowOne.setOrientation(LinearLayout.HORIZONTAL);
            // Layout presets are passed as ints 0 to 3.
            layoutRowOne.addView(supportButton(root, R.string.quest_layout_command, R.string.quest_layout_command_accessibility, v -> scheduleWorkspaceLayout(0)), toolbarButtonParams(root.getContext()));
            layoutRowOne.addView(supportButton(root, R.string.quest_layout_compact, R.string.quest_layout_compact_accessibility, v -> scheduleWorkspaceLayout(1)), toolbarButtonParams(root.getContext()));
            settingsContent.addView(layoutRowOne, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(root.getContext(), 56)));
            LinearLayout layoutRowTwo;
            layoutRowTwo = new LinearLayout(root.getContext());
            layoutRowTwo.setOrientation(LinearLayout.HORIZONTAL);
            layoutRowTwo.addView(supportButton(root, R.string.quest_layout_large, R.string.quest_layout_large_accessibility, v -> scheduleWorkspaceLayout(2)), toolbarButtonParams(root.getContext()));
            layoutRowTwo.addView(supportButton(root, R.string.quest_layout_left_handed, R.string.quest_layout_left_handed_accessibility, v -> scheduleWorkspaceLayout(3)), toolbarButtonParams(root.getContext()));
            settingsContent.addView(layoutRowTwo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(root.getContext(), 56)));
            LinearLayout workspaceRow;
            workspaceRow = new LinearLayout(root.getContext());
            workspaceRow.setOrientation(LinearLayout.HORIZONTAL);
            Button recenterAll;
            // Recenter-all uses the same preset 0 as the command layout button.
            recenterAll = supportButton(root, R.string.quest_recenter_all, R.string.quest_recenter_all_accessibility, v -> scheduleWorkspaceLayout(0));
            Button undo;
            undo = supportButton(root, R.string.quest_layout_undo, R.string.quest_layout_undo_accessibility, v -> scheduleWorkspaceUndo());
            // Undo is enabled only when a saved workspace state exists. It is re-evaluated on each
            // render.
            undo.setEnabled(workspaceUndo != null);
            workspaceRow.addView(recenterAll, toolbarButtonParams(root.getContext()));
            workspaceRow.addView(undo, toolbarButtonParams(root.getContext()));
            settingsContent.addView(workspaceRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(root.getContext(), 56)));
            RadioGroup modes;
            modes = new RadioGroup(root.getContext());
            modes.setOrientation(RadioGroup.VERTICAL);
            RadioButton auto;
            auto = toolbarModeRadio(root.getContext(), R.string.quest_toolbar_mode_auto,
                                                            R.string.quest_toolbar_mode_auto_accessibility, 0);
            RadioButton always;
            always = toolbarModeRadio(root.getContext(), R.string.quest_toolbar_mode_always,
                                                                R.string.quest_toolbar_mode_always_accessibility, 1);
            RadioButton hidden;
            hidden = toolbarModeRadio(root.getContext(), R.string.quest_toolbar_mode_hidden,
                                                                R.string.quest_toolbar_mode_hidden_accessibility, 2);
            modes.addView(auto);
            modes.addView(always);
            modes.addView(hidden);
            // The current mode is checked before the listener is attached, so a render saves nothing.
            if (toolbarMode == 1) {
                always.setChecked(true);
            } else if (toolbarMode == 2) {
                hidden.setChecked(true);
            } else {
                auto.setChecked(true);
            }
            // Any checked id other than the "always" or "hidden" button maps to 0, the auto mode. The
            // choice is saved, applied and announced.
            modes.setOnCheckedChangeListener((group, checked) -> {
                int selected;
                selected = 0;
                if (checked == always.getId()) {
                    selected = 1;
                } else if (checked == hidden.getId()) {
                    selected = 2;
                }
                toolbarMode = selected;
                QuestSpatialPreferences.setToolbarMode(this, selected);
                applyToolbarMode();
                announceSpatialText(R.string.quest_toolbar_mode_saved);
            });
            settingsContent.addView(modes, wrapParams(root.getContext(), dp(root.getContext(), 2)));
            TextView hapticsTitle;
            hapticsTitle = supportText(root, R.string.quest_haptics_title,
                                                                 16F);
            hapticsTitle.setGravity(Gravity.CENTER);
            settingsContent.addView(hapticsTitle, wrapParams(root.getContext(), dp(root.getContext(), 2)));
            TextView hapticsExplanation;
            hapticsExplanation = new TextView(root.getContext());
            hapticsExplanation.setText(localizedString(R.string.quest_haptics_explanation));
            hapticsExplanation.setTextColor(Color.WHITE);
            hapticsExplanation.setTextSize(13F);
            hapticsExplanation.setGravity(Gravity.CENTER);
            hapticsExplanation.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            settingsContent.addView(hapticsExplanation, wrapParams(root.getContext(), dp(root.getContext(), 3)));
            RadioGroup hapticsGroup;
            hapticsGroup = new RadioGroup(root.getContext());
            hapticsGroup.setOrientation(RadioGroup.VERTICAL);
            RadioButton hapticsOff;
            hapticsOff = toolbarModeRadio(root.getContext(), R.string.quest_haptics_mode_off,
                                                                        R.string.quest_haptics_mode_off_accessibility, 0);
            RadioButton hapticsSubtle;
            hapticsSubtle = toolbarModeRadio(root.getContext(), R.string.quest_haptics_mode_subtle,
                                                                             R.string.quest_haptics_mode_subtle_accessibility, 1);
            RadioButton hapticsNormal;
            hapticsNormal = toolbarModeRadio(root.getContext(), R.string.quest_haptics_mode_normal,
                                                                             R.string.quest_haptics_mode_normal_accessibility, 2);
            hapticsGroup.addView(hapticsOff);
            hapticsGroup.addView(hapticsSubtle);
            hapticsGroup.addView(hapticsNormal);
            // This mirrors the mapping below, and is checked before its listener is attached: 0 checks
            // off, 2 checks normal, and every other value checks subtle.
            if (hapticsMode == 0) {
                hapticsOff.setChecked(true);
            } else if (hapticsMode == 2) {
                hapticsNormal.setChecked(true);
            } else {
                hapticsSubtle.setChecked(true);
            }
            // The default here is 1 (subtle). Any id other than the off or normal button, including a
            // cleared group, falls back to it. For example, checking "normal" gives 2, and checking
            // "subtle" gives 1.
            hapticsGroup.setOnCheckedChangeListener((group, checked) -> {
                int selectedHaptics;
                selectedHaptics = 1;
                if (checked == hapticsOff.getId()) {
                    selectedHaptics = 0;
                } else if (checked == hapticsNormal.getId()) {
                    selectedHaptics = 2;
                }
                setHapticsMode(selectedHaptics);
            });
            settingsContent.addView(hapticsGroup, wrapParams(root.getContext(), dp(root.getContext(), 2)));
            LinearLayout actions;
            actions = new LinearLayout(root.getContext());
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setGravity(Gravity.CENTER);
            final Button recenter;
            recenter = supportButton(root, R.string.quest_recenter_label, R.string.quest_recenter_accessibility, v -> resetTablePose());
            final Button instructions;
            // Switches to instructions mode in place by re-rendering. No new entity is created.
            instructions = supportButton(root, R.string.quest_instructions_label, R.string.quest_instructions_accessibility, v -> {
                supportPanelInstructions = true;
                renderSupportPanel();
            });
            final Button settingsClose;
            settingsClose = supportButton(root, R.string.quest_instructions_close, R.string.quest_instructions_close, v -> hideSupportPanel(false));
            actions.addView(recenter, toolbarButtonParams(root.getContext()));
            actions.addView(instructions, toolbarButtonParams(root.getContext()));
            actions.addView(settingsClose, toolbarButtonParams(root.getContext()));
            settingsContent.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(root.getContext(), 60)));
            final TextView auxiliaryHint;
            auxiliaryHint = supportText(root, R.string.quest_auxiliary_panels_info, 12F);
            auxiliaryHint.setGravity(Gravity.CENTER);
            settingsContent.addView(auxiliaryHint, wrapParams(root.getContext(), 0));
            final Button resetRadar;
            resetRadar = supportButton(root, R.string.quest_radar_reset, R.string.quest_radar_reset_accessibility, v -> resetRadarPose());
            final Button resetSidebar;
            resetSidebar = supportButton(root, R.string.quest_sidebar_reset, R.string.quest_sidebar_reset_accessibility, v -> resetSidebarPose());
            final LinearLayout resetRow;
            resetRow = new LinearLayout(root.getContext());
            resetRow.setOrientation(LinearLayout.HORIZONTAL);
            resetRow.setGravity(Gravity.CENTER);
            resetRow.addView(resetRadar, toolbarButtonParams(root.getContext()));
            resetRow.addView(resetSidebar, toolbarButtonParams(root.getContext()));
            settingsContent.addView(resetRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(root.getContext(), 56)));
            final Button resetSelectionInfo;
            resetSelectionInfo = supportButton(root, R.string.quest_selection_info_reset, R.string.quest_selection_info_reset_accessibility, v -> resetSelectionInfoPose());
            settingsContent.addView(resetSelectionInfo, buttonParams(root.getContext(), 0));
            final Button selectionInfoButton;
            // Both the label and the accessibility text depend on the current flag. After toggling, the
            // view is re-rendered so they update.
            selectionInfoButton = supportButton(root, selectionInfoEnabled ? R.string.quest_selection_info_disable : R.string.quest_selection_info_enable, selectionInfoEnabled ? R.string.quest_selection_info_disable_accessibility : R.string.quest_selection_info_enable_accessibility, v -> {
                setSelectionInfoEnabled(!selectionInfoEnabled);
                renderSupportPanel();
            });
            selectionInfoButton.setSelected(selectionInfoEnabled);
            selectionInfoButton.setActivated(selectionInfoEnabled);
            settingsContent.addView(selectionInfoButton, buttonParams(root.getContext(), 0));
            final Button factionLogoButton;
            factionLogoButton = supportButton(root, factionLogoEnabled ? R.string.quest_faction_logo_disable : R.string.quest_faction_logo_enable, R.string.quest_faction_logo_accessibility, v -> {
                setFactionLogoEnabled(!factionLogoEnabled);
                renderSupportPanel();
            });
            factionLogoButton.setSelected(factionLogoEnabled);
            factionLogoButton.setActivated(factionLogoEnabled);
            settingsContent.addView(factionLogoButton, buttonParams(root.getContext(), 0));
            final Button languageButton;
            languageButton = supportButton(root, R.string.quest_language_toggle, R.string.quest_language_accessibility, v -> {
                final int next;
                // The setting alternates between 1 and 2. A current value of 1 becomes 2, and any other
                // stored value, such as 0 or 2, becomes 1.
                next = LanguagePreferences.get(this) == 1 ? 2 : 1;
                LanguagePreferences.set(this, next);
                // The Java panels are refreshed even when the native side could not apply the change live.
                // Only the spoken confirmation depends on the live result.
                final boolean liveApplied = SolreVoActivity.applyLanguagePreference();
                refreshSpatialLanguageUi();
                if (liveApplied) {
                    announceSpatialText(R.string.quest_language_saved);
                } else {
                    Log.w("QuestSpatial", "Language preference changed without a live Spatial native owner; Java panels were refreshed");
                }
            });
            settingsContent.addView(languageButton, buttonParams(root.getContext(), 0));
            ScrollView settingsScroll;
            settingsScroll = new ScrollView(root.getContext());
            // fillViewport stretches short settings content to the scroll height. The weighted layout
            // below gives the scroll area all the space left under the title and explanation.
            settingsScroll.setFillViewport(true);
            settingsScroll.addView(settingsContent, new FrameLayout.LayoutParams(
                                                                 ViewGroup.LayoutParams.MATCH_PARENT,
                                                                 ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(settingsScroll, new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                0,
                                                1F));
        });
    }

    private static native void nativeClearQuestSpatialEvents();

    private static native int nativePollQuestSpatialEvent();

    /**
     * Builds a white label from a string resource and marks it as important for accessibility.
     */
    private TextView supportText(LinearLayout root, int resource, float size) {
        TextView text = new TextView(root.getContext());
        text.setText(localizedString(resource));
        text.setTextColor(Color.WHITE);
        text.setTextSize(size);
        text.setImportantForAccessibility(
                android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return text;
    }

    /**
     * Starts from toolbarButton and then overrides its text size to 14 and its minimum height to
     * 48dp.
     */
    private Button supportButton(LinearLayout root, int text, int description, View.OnClickListener click) {
        Button button = toolbarButton(root.getContext(), text, description, click);
        button.setTextSize(14.0F);
        button.setMinHeight(dp(root.getContext(), 48));
        return button;
    }

    /**
     * The generated id gives each radio its own id, and the tag carries the mode ordinal as an
     * Integer so it can be read back from the checked view.
     */
    private RadioButton toolbarModeRadio(Context context, int label, int description, int modeOrdinal) {
        RadioButton radio = new RadioButton(context);
        radio.setId(View.generateViewId());
        radio.setText(localizedString(label));
        radio.setContentDescription(localizedString(description));
        radio.setTextColor(Color.WHITE);
        radio.setTextSize(15.0F);
        radio.setMinHeight(dp(context, 40));
        radio.setTag(Integer.valueOf(modeOrdinal));
        radio.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return radio;
    }

    /**
     * Converts dp to whole pixels with rounding; for example, 28dp at density 1.5 gives 42px.
     */
    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Resolves the string through LanguagePreferences.wrap on every call, so text follows the
     * language chosen at that moment.
     */
    private String localizedString(int resource) {
        return LanguagePreferences.wrap(getApplicationContext()).getString(resource);
    }

    /**
     * Runs the check once before posting to avoid a needless post, and again inside the runnable
     * because the flags can change before it runs.
     */
    private void showLauncherAfterSceneReady() {
        if (!sceneReady || fallbackStarted || importerActive || isFinishing()) {
            return;
        }
        runOnUiThread(() -> {
            if (!sceneReady || fallbackStarted || importerActive || isFinishing()) {
                return;
            }
            refreshLauncherPanelView();
        });
    }

    /**
     * Keeps root in launcherPanelView so that later refreshes re-render this same view instead of
     * building a new one.
     */
    private View createLauncherPanelView(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(context, 28), dp(context, 24), dp(context, 28), dp(context, 24));
        root.setBackgroundColor(Color.rgb(22, 29, 39));
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        launcherPanelView = root;
        renderLauncherPanel(root);
        Log.i("QuestSpatial", "launcher panel View created");
        return root;
    }

    /**
     * Rebuilds the content in place, then requests layout and a redraw so the new children appear.
     */
    private void refreshLauncherPanelView() {
        if (launcherPanelView == null) {
            Log.w("QuestSpatial", "launcher panel View is not ready yet");
            return;
        }
        renderLauncherPanel(launcherPanelView);
        launcherPanelView.requestLayout();
        launcherPanelView.invalidate();
    }

    private void renderLauncherPanel(LinearLayout root) {
        // Clears the old children first, so a re-render replaces the panel's content rather than
        // appending to it.
        root.removeAllViews();

        TextView title = new TextView(root.getContext());
        title.setText(localizedString(R.string.quest_spatial_title));
        title.setTextColor(Color.WHITE);
        title.setTextSize(25.0F);
        title.setGravity(Gravity.CENTER);
        root.addView(title, wrapParams(root.getContext(), dp(root.getContext(), 8)));

        TextView status = new TextView(root.getContext());
        status.setText(localizedString(R.string.quest_spatial_status));
        status.setTextColor(Color.rgb(142, 221, 255));
        status.setTextSize(17.0F);
        status.setGravity(Gravity.CENTER);
        root.addView(status, wrapParams(root.getContext(), dp(root.getContext(), 4)));

        TextView detail = new TextView(root.getContext());
        // The install state is read at render time, so each refresh can switch between the ready and
        // import-required text.
        detail.setText(localizedString(
                AndroidGameData.isInstalled(this)
                        ? R.string.quest_spatial_ready
                        : R.string.quest_spatial_import_required));
        detail.setTextColor(Color.WHITE);
        detail.setTextSize(16.0F);
        detail.setGravity(Gravity.CENTER);
        root.addView(detail, wrapParams(root.getContext(), dp(root.getContext(), 14)));

        Button importButton = createPanelButton(root.getContext(), R.string.quest_spatial_import, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImporterForSpatialReturn();
            }
        });
        root.addView(importButton, buttonParams(root.getContext(), dp(root.getContext(), 8)));

        Button flatButton = createPanelButton(root.getContext(), R.string.quest_spatial_flat, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With data installed this goes straight to the flat game; otherwise openFlatFallback
                // opens the importer as a plain activity.
                if (AndroidGameData.isInstalled(QuestSpatialActivity.this)) {
                    openFlatGame();
                } else {
                    openFlatFallback();
                }
            }
        });
        root.addView(flatButton, buttonParams(root.getContext(), dp(root.getContext(), 8)));

        Button keepOpenButton = createPanelButton(root.getContext(), R.string.quest_spatial_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        root.addView(keepOpenButton, buttonParams(root.getContext(), 0));
    }

    private Button createPanelButton(Context context, int textResource, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(localizedString(textResource));
        button.setTextSize(18.0F);

        button.setTextColor(Color.WHITE);
        button.setMinHeight(dp(context, 54));
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Creates full-width, content-height parameters with the given bottom margin.
     */
    private static LinearLayout.LayoutParams wrapParams(Context context, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = bottomMargin;
        return params;
    }

    /**
     * Buttons get a fixed height of 60dp instead of wrapping their content.
     */
    private static LinearLayout.LayoutParams buttonParams(Context context, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 60));
        params.bottomMargin = bottomMargin;
        return params;
    }

    /**
     * Sets importerActive before launching so a second tap is ignored; the extra flags the importer
     * to return here, and its result arrives in onActivityResult under 4701.
     */
    private void openImporterForSpatialReturn() {
        if (fallbackStarted || importerActive || isFinishing()) {
            return;
        }
        importerActive = true;
        Intent intent = new Intent(this, GameDataImportActivity.class)
                .putExtra("org.solrevo.android.RETURN_TO_SPATIAL", true);
        try {
            startActivityForResult(intent, REQUEST_IMPORT);
        } catch (RuntimeException error) {
            // Clears the guard before falling back so the flat path is not blocked by a failed importer
            // launch.
            importerActive = false;
            Log.e("QuestSpatial", "Unable to open Android import panel", error);
            openFlatFallback();
        }
    }

    /**
     * If data is missing, this routes to the importer instead of the flat game. fallbackStarted is
     * set before the launch so re-entry is blocked; on failure it is cleared and a toast is shown,
     * and on success this activity finishes.
     */
    private void openFlatGame() {
        if (fallbackStarted || spatialFailureHandoffPending || isFinishing()) {
            return;
        }
        if (!AndroidGameData.isInstalled(this)) {
            openImporterForSpatialReturn();
            return;
        }
        // Haptics are stopped before leaving for the flat activity.
        stopQuestSpatialHaptics();
        fallbackStarted = true;
        if (!startFlatActivity(new Intent(this, SolreVoActivity.class))) {
            fallbackStarted = false;
            showFatalFallback();
            return;
        }
        finish();
    }

    /**
     * Same flat handoff as openFlatGame when data is installed. Otherwise the importer is started
     * without a result, so nothing returns here and this activity finishes. The catch covers both
     * launches.
     */
    private void openFlatFallback() {
        if (fallbackStarted || spatialFailureHandoffPending || isFinishing()) {
            return;
        }
        stopQuestSpatialHaptics();
        fallbackStarted = true;
        try {
            if (AndroidGameData.isInstalled(this)) {
                if (!startFlatActivity(new Intent(this, SolreVoActivity.class))) {
                    fallbackStarted = false;
                    showFatalFallback();
                    return;
                }
            } else {
                startActivity(new Intent(this, GameDataImportActivity.class));
            }
        } catch (RuntimeException error) {
            Log.e("QuestSpatial", "Flat fallback could not be launched", error);
            fallbackStarted = false;
            showFatalFallback();
            return;
        }
        finish();
    }

    /**
     * requestFlatMode returns a generation, or -1 when the flat engine lease is already owned. If
     * startActivity then throws, that generation is cancelled so the request is not left
     * outstanding.
     */
    private boolean startFlatActivity(Intent intent) {
        long generation = SolreVoActivity.requestFlatMode();
        if (generation == -1L) {
            Log.e("QuestSpatial", "Flat SDL engine lease is already owned");
            return false;
        }
        try {
            startActivity(intent);
            return true;
        } catch (RuntimeException error) {
            SolreVoActivity.cancelModeRequest(generation);
            Log.e("QuestSpatial", "Flat Activity start failed", error);
            return false;
        }
    }

    /**
     * Posted to the UI thread and skipped once the activity is finishing or destroyed; the toast
     * reads "title: message".
     */
    private void showFatalFallback() {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            Toast.makeText(
                    this,
                    localizedString(R.string.quest_spatial_fallback_title)
                            + ": "
                            + localizedString(R.string.quest_spatial_fallback_message),
                    Toast.LENGTH_LONG).show();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored.
        if (requestCode != REQUEST_IMPORT) {
            return;
        }
        // Cleared before choosing the next step, so showLauncherAfterSceneReady is not blocked by the
        // flag.
        importerActive = false;
        if (AndroidGameData.isInstalled(this)) {
            startSpatialGameAfterSceneReady();
        } else {
            // The launcher only refreshes if the scene is already ready and no handoff has started.
            showLauncherAfterSceneReady();
        }
    }

    /**
     * Immutable bundle of the four panel poses plus the group-movement and docking flags.
     */
    private static final class WorkspaceState {
        final QuestSpatialPreferences.PoseState table;
        final QuestSpatialPreferences.PoseState radar;
        final QuestSpatialPreferences.PoseState sidebar;
        final QuestSpatialPreferences.PoseState selectionInfo;
        final boolean groupMovement;
        final boolean radarDocked;
        final boolean sidebarDocked;
        final boolean selectionInfoDocked;

        WorkspaceState(QuestSpatialPreferences.PoseState table, QuestSpatialPreferences.PoseState radar,
                QuestSpatialPreferences.PoseState sidebar, QuestSpatialPreferences.PoseState selectionInfo,
                boolean groupMovement, boolean radarDocked, boolean sidebarDocked, boolean selectionInfoDocked) {
            this.table = table;
            this.radar = radar;
            this.sidebar = sidebar;
            this.selectionInfo = selectionInfo;
            this.groupMovement = groupMovement;
            this.radarDocked = radarDocked;
            this.sidebarDocked = sidebarDocked;
            this.selectionInfoDocked = selectionInfoDocked;
        }
    }

    /**
     * Immutable bundle of the four panel poses together with the visibility and arrangement-mode
     * flags at the time it was taken.
     */
    private static final class CinematicWorkspaceSnapshot {
        final QuestSpatialPreferences.PoseState table;
        final QuestSpatialPreferences.PoseState radar;
        final QuestSpatialPreferences.PoseState sidebar;
        final QuestSpatialPreferences.PoseState selectionInfo;
        final boolean radarVisible;
        final boolean sidebarVisible;
        final boolean selectionInfoVisible;
        final boolean toolbarCoreVisible;
        final boolean supportVisible;
        final boolean arrangementMode;

        CinematicWorkspaceSnapshot(QuestSpatialPreferences.PoseState table, QuestSpatialPreferences.PoseState radar,
                QuestSpatialPreferences.PoseState sidebar, QuestSpatialPreferences.PoseState selectionInfo,
                boolean radarVisible, boolean sidebarVisible, boolean selectionInfoVisible, boolean toolbarCoreVisible,
                boolean supportVisible, boolean arrangementMode) {
            this.table = table;
            this.radar = radar;
            this.sidebar = sidebar;
            this.selectionInfo = selectionInfo;
            this.radarVisible = radarVisible;
            this.sidebarVisible = sidebarVisible;
            this.selectionInfoVisible = selectionInfoVisible;
            this.toolbarCoreVisible = toolbarCoreVisible;
            this.supportVisible = supportVisible;
            this.arrangementMode = arrangementMode;
        }
    }

    /** Support panel root that logs its layout size and incoming pointer events. */
    private static final class SupportPanelLayout extends LinearLayout {
        /**
         * Uptime in milliseconds of the last move event that was logged; this is the basis for the
         * throttle.
         */
        private long lastMoveLogMillis;

        SupportPanelLayout(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // The expected size is fixed text for comparison in the log and is not checked.
            Log.i("QuestSpatial", "support View laid out=" + width + "x" + height + " expected=688x720px-at-800dp/m");
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            logPointer("touch", event);
            // Logging never consumes the event; dispatch continues normally.
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchHoverEvent(MotionEvent event) {
            logPointer("hover", event);
            return super.dispatchHoverEvent(event);
        }

        /**
         * Logs the position normalized to the view size. For example, x=172 in a 688-wide view gives
         * u=0.25, which is "left". A zero width or height yields -1 for that axis, so a zero-width
         * view always reports "left".
         */
        private void logPointer(String kind, MotionEvent event) {
            if (event == null) {
                return;
            }
            int action = event.getActionMasked();
            long now = SystemClock.uptimeMillis();
            boolean motion = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE;
            // Move events are throttled to one log line per 500 ms.
            if (motion && now - lastMoveLogMillis < 500L) {
                return;
            }
            // Only a move that gets logged restarts the 500 ms window.
            if (motion) {
                lastMoveLogMillis = now;
            }
            // Of the non-move actions, only down, up, cancel, hover enter and hover exit are logged.
            if (!motion
                    && action != MotionEvent.ACTION_DOWN
                    && action != MotionEvent.ACTION_UP
                    && action != MotionEvent.ACTION_CANCEL
                    && action != MotionEvent.ACTION_HOVER_ENTER
                    && action != MotionEvent.ACTION_HOVER_EXIT) {
                return;
            }
            float width = getWidth();
            float height = getHeight();
            float v = -1.0F;
            float u;
            if (width > 0.0F) {
                u = event.getX() / width;
            } else {
                u = -1.0F;
            }
            if (height > 0.0F) {
                v = event.getY() / height;
            }
            String side = u < 0.5F ? "left" : "right";
            Log.i("QuestSpatial",
                    "support pointer kind=" + kind + " action=" + action + " local=" + event.getX() + ","
                            + event.getY() + " uv=" + u + "," + v + " side=" + side + " view=" + getWidth() + "x" + getHeight()
                            + " source=0x" + Integer.toHexString(event.getSource()));
        }
    }
}
