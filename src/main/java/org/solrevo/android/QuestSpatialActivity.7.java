/*
 * Runs the spatial (mixed-reality) front end that hosts the game as movable 3D panels. Once the
 * scene is ready it shows a launcher if game data is missing; otherwise it reserves the single
 * native engine, creates the game panel with a child toolbar, and polls a splash controller on a
 * main-thread handler until the game can be revealed. On reveal it adds the optional radar,
 * sidebar and selection-info panels. Broadcast actions hand play back to a flat activity or quit.
 * `fallbackStarted` and `spatialLeaseGeneration` coordinate every exit path so spatial panels are
 * torn down before any flat start.
 */
package org.solrevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

import com.meta.spatial.core.ComponentBase;
import com.meta.spatial.core.Entity;
import com.meta.spatial.core.Pose;
import com.meta.spatial.core.Quaternion;
import com.meta.spatial.core.Vector2;
import com.meta.spatial.core.Vector3;
import com.meta.spatial.core.Vector4;
import com.meta.spatial.isdk.IsdkGrabbable;
import com.meta.spatial.isdk.IsdkPanelGrabHandle;
import com.meta.spatial.isdk.IsdkPanelResize;
import com.meta.spatial.isdk.ResizeMode;
import com.meta.spatial.runtime.PanelSceneObject;
import com.meta.spatial.toolkit.AppSystemActivity;
import com.meta.spatial.toolkit.DpPerMeterDisplayOptions;
import com.meta.spatial.toolkit.EntityExtensionsKt;
import com.meta.spatial.toolkit.Mesh;
import com.meta.spatial.toolkit.MeshCollision;
import com.meta.spatial.toolkit.PanelInputOptions;
import com.meta.spatial.toolkit.PanelSettings;
import com.meta.spatial.toolkit.PanelStyleOptions;
import com.meta.spatial.toolkit.QuadShapeOptions;
import com.meta.spatial.toolkit.Scale;
import com.meta.spatial.toolkit.Transform;
import com.meta.spatial.toolkit.TransformParent;
import com.meta.spatial.toolkit.UIPanelRenderOptions;
import com.meta.spatial.toolkit.UIPanelSettings;

public final class QuestSpatialActivity extends AppSystemActivity {
    /**
     * Grab-handle colour applied while arrangement mode is on, so the user can see where to grab
     * and resize.
     */
    private static final Vector4 ARRANGE_HANDLE_IDLE = new Vector4(0.0f, 0.58f, 0.70f, 0.38f);
    /**
     * Handle colour used when arrangement mode is off.
     */
    private static final Vector4 ARRANGE_HANDLE_HIDDEN = new Vector4(0f, 0f, 0f, 0f);

    /**
     * Owns the splash state; only its blocks/evaluate/beginReveal/finish/cancel results decide
     * when the game panel may appear.
     */
    private final QuestSpatialSplashController splashController = new QuestSpatialSplashController();
    /**
     * Bound to the main looper, so splash evaluations run on the UI thread where the panel
     * entities are created and changed.
     */
    private final Handler splashHandler = new Handler(Looper.getMainLooper());
    /**
     * Held as one instance so `removeCallbacks` can find it; a fresh method reference on each post
     * would not match and earlier posts would stay queued.
     */
    private final Runnable splashTransitionRunnable = this::evaluateSpatialSplashTransition;

    private Entity launcherPanelEntity;
    private PanelSceneObject launcherPanelSceneObject;
    private Entity gamePanelEntity;
    private Entity toolbarPanelEntity;
    private Entity radarPanelEntity;
    private Entity sidebarPanelEntity;
    private Entity selectionInfoPanelEntity;
    private Entity splashPanelEntity;
    private PanelSceneObject gamePanelSceneObject;
    private PanelSceneObject toolbarPanelSceneObject;
    private PanelSceneObject sidebarPanelSceneObject;
    private PanelSceneObject selectionInfoPanelSceneObject;
    private PanelSceneObject splashPanelSceneObject;
    private ImageView splashPanelView;
    /**
     * Loaded lazily from preferences and sanitized the first time the game panel is built, then
     * reused on later builds.
     */
    private QuestSpatialPreferences.PoseState tablePose;
    private QuestSpatialPreferences.PoseState lastObservedTablePose;
    private QuestSpatialPreferences.PoseState radarPose;
    private QuestSpatialPreferences.PoseState sidebarPose;
    private QuestSpatialPreferences.PoseState selectionInfoPose;
    private boolean sceneReady;
    private boolean spatialGameStarted;
    private boolean fallbackStarted;
    private boolean nativeQuestSpatialEventsCleared;
    private volatile boolean arrangementMode;
    private boolean radarEnabled;
    private boolean sidebarEnabled;
    private boolean selectionInfoEnabled;
    private boolean sidebarPresentationReady;
    private boolean factionLogoEnabled;
    private Entity factionLogoEntity;
    private BroadcastReceiver spatialActionReceiver;
    /**
     * -1 means no engine lease is held; any other value is the generation returned by
     * `requestSpatialPanelMode`.
     */
    private long spatialLeaseGeneration = -1L;
    /**
     * 0 means no logo is shown; 1 selects the first badge model and any other non-zero value
     * selects the second.
     */
    private int displayedFaction;
    private long factionLogoRevealStartMillis;
    private final QuestSpatialWarningEarcon warningEarcon = new QuestSpatialWarningEarcon();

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
        splashHandler.postDelayed(splashTransitionRunnable, 50L);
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
                new QuadShapeOptions(0.86f, 0.90f),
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
                new QuadShapeOptions(0.40f, 0.66f),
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
                new Transform(new Pose(new Vector3(0.0f, 1.15f, 1.40f),
                        new Quaternion())));
        Log.i("QuestSpatial", "Q1 launcher panel entity created for missing data: id="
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
                                ? new Pose(new Vector3(0.0f, -4.0f, 1.40f), new Quaternion())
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

                // Q3: toolbar is a child of the game panel, offset 0.62 m downward in the
                // game panel's local space.
                toolbarPanelEntity = EntityExtensionsKt.createPanelEntity(Entity.Companion,
                        R.id.quest_spatial_toolbar_panel,
                        new Transform(new Pose(new Vector3(0.0f, -0.62f, 0.0f), new Quaternion())),
                        new TransformParent(gamePanelEntity)
                );

                Log.i("QuestSpatial", "Q1 game panel and toolbar entities created: game=" + gamePanelEntity.getId()
                        + " toolbar=" + toolbarPanelEntity.getId()
                        + " position=LOCAL_FLOOR(0,1.15,+1.4) physicalSize=1.12x0.70m layout=896x560dp toolbarOffsetY=-0.62"
                        + " isdkGrabHandle=edges+corners resize=Simple");
                // During a splash the game appears only through the poll loop; otherwise it is
                // presented at once.
                if (isSpatialSplashBlockingGame()) scheduleSpatialSplashEvaluation();
                else revealSpatialPresentationWithoutSplash();
            } catch (Throwable error) {
                Log.e("QuestSpatial", "Unable to create Q1 game panel; using flat fallback", error);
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
        Log.i("QuestSpatial", "Q4 radar entity created as independent movable/resizable panel with the same ISDK grab-handle path as the game panel");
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
        Log.i("QuestSpatial", "Q7 production sidebar entity created as independent movable/resizable 160x242 panel");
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
        Log.i("QuestSpatial", "Q9 selected-object information panel created as an independent movable/resizable console below the default radar pose");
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
                        new Vector4(0.035f, 0.035f, 0.035f, 0.035f),
                        new Vector4(0.045f, 0.045f, 0.045f, 0.045f))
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
            Log.i("QuestSpatial", "Q11 " + (faction == 1 ? "GDI" : "Nod")
                    + " faction relief created above the game panel; collision=none");
        } catch (Throwable error) {
            factionLogoEntity = null;
            displayedFaction = 0;
            Log.w("QuestSpatial", "Unable to create Q11 faction relief", error);
        }
    }
}
