/*
 * Runs the game as a set of panels in a passthrough spatial scene, with a flat fallback whenever
 * spatial setup throws. registerPanels declares a splash, a launcher, the embedded game activity,
 * a toolbar, a support panel and radar, sidebar and selection-info panels; each attach callback
 * stores its scene object and view in fields that later ticks use. onCreate loads stored poses and
 * panel flags before super.onCreate, and onSceneReady either starts the game or creates the
 * launcher, depending on whether game data is installed. Each scene tick does nothing while the
 * splash blocks the game or a cinematic claims the frame. Otherwise it refreshes panels, events
 * and saved poses. Scroll input from this activity, the game activity and SDL all reaches
 * queueHeldWindowAdjustment.
 */
package org.solrevo.android;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.meta.spatial.core.Entity;
import com.meta.spatial.runtime.PanelSceneObject;
import com.meta.spatial.runtime.ReferenceSpace;
import com.meta.spatial.toolkit.ActivityPanelRegistration;
import com.meta.spatial.toolkit.AppSystemActivity;
import com.meta.spatial.toolkit.DpPerMeterDisplayOptions;
import com.meta.spatial.toolkit.PanelInputOptions;
import com.meta.spatial.toolkit.PanelRegistration;
import com.meta.spatial.toolkit.PanelSettings;
import com.meta.spatial.toolkit.PanelStyleOptions;
import com.meta.spatial.toolkit.QuadShapeOptions;
import com.meta.spatial.toolkit.UIPanelRenderOptions;
import com.meta.spatial.toolkit.UIPanelSettings;
import com.meta.spatial.toolkit.ViewPanelRegistration;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.libsdl.app.SDLActivity;

/**
 * Each PanelSceneObject and panel view field stays null until the attach callback or view factory
 * for its panel assigns it.
 */
public final class QuestSpatialActivity extends AppSystemActivity {
    private static final String TAG = "QuestSpatial";

    private PanelSceneObject launcherPanelSceneObject;
    private PanelSceneObject splashPanelSceneObject;
    private ImageView splashPanelView;
    /**
     * Asked once, at splash attach time and with the monotonic elapsed-realtime clock, whether the
     * splash should be shown.
     */
    private final QuestSpatialSplashController splashController =
            new QuestSpatialSplashController();
    private PanelSceneObject gamePanelSceneObject;
    private Entity gamePanelEntity;
    private PanelSceneObject toolbarPanelSceneObject;
    private LinearLayout toolbarPanelView;
    private PanelSceneObject supportPanelSceneObject;
    private LinearLayout supportPanelView;
    private PanelSceneObject radarPanelSceneObject;
    private QuestSpatialRadarView radarPanelView;
    private PanelSceneObject sidebarPanelSceneObject;
    private QuestSpatialSidebarView sidebarPanelView;
    private PanelSceneObject selectionInfoPanelSceneObject;
    private QuestSpatialSelectionInfoView selectionInfoPanelView;
    /**
     * Loaded and passed through sanitized() in onCreate, before super.onCreate starts the toolkit.
     */
    private QuestSpatialPreferences.PoseState tablePose;
    private QuestSpatialPreferences.PoseState radarPose;
    private QuestSpatialPreferences.PoseState sidebarPose;
    private QuestSpatialPreferences.PoseState selectionInfoPose;
    /**
     * Handed to the radar, sidebar and selection-info views when they are created.
     */
    private int panelFaction;
    /**
     * Defaults that hold only until onCreate reads the stored toolbar and haptics modes.
     */
    private int toolbarMode = 0;
    private int hapticsMode = 1;
    private boolean spatialGameStarted;
    private boolean sceneReady;
    private boolean radarEnabled;
    private boolean sidebarEnabled;
    private boolean selectionInfoEnabled;
    private boolean factionLogoEnabled;
    private boolean groupMovementEnabled;
    private boolean radarDocked;
    private boolean sidebarDocked;
    private boolean selectionInfoDocked;
    private boolean sidebarPresentationReady;
    /**
     * Declared volatile so every thread that evaluates the interaction gates given to the radar
     * and sidebar views sees the latest write.
     */
    private volatile boolean spatialPanelGrabActive;
    /**
     * Both scroll hooks are method references to queueHeldWindowAdjustment. They are kept in final
     * fields, so onCreate registers one stable instance of each.
     */
    private final SolreVoActivity.SpatialWindowScrollListener spatialWindowScrollListener =
            this::queueHeldWindowAdjustment;
    private final SDLActivity.QuestPanelScrollInterceptor sdlWindowScrollInterceptor =
            this::queueHeldWindowAdjustment;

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
                                new QuadShapeOptions(0.60f, 0.80f),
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
                            Log.i(TAG, "Q0 launcher PanelSceneObject attached: entity="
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
                            Log.i(TAG, "Q1 game Activity panel attached: entity="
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
                            Log.i(TAG, "Q1 spatial toolbar attached: entity="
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
                            Log.i(TAG, "Q3 support panel attached: entity="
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
                            Log.i(TAG, "Q4 navigable radar panel attached: entity="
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
                                    "Q7 interactive production sidebar attached: entity="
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
                                    "Q9 selected-object information panel attached: entity="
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

}
