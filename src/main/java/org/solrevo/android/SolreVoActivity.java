/*
 * Hosts the SDL game engine as an Android activity that runs either as a flat full-screen game or
 * as a spatial panel, depending on the mode of the engine lease acquired in onCreate. The lease
 * and the startup flags recorded in onCreate gate every lifecycle callback, so a rejected
 * duplicate or a failed start skips engine work, and the lease is released either in onCreate's
 * failure path or in onDestroy. Static facades let other components poll and drive native radar,
 * sidebar, selection and tactical state. Each facade checks a volatile readiness flag, clears it
 * when the native symbol is missing, and returns a fixed default. In flat mode, bottom overlay
 * buttons are added for back, pan, diagnostics, saves and tactical controls. Native code can open
 * a multiplayer picker, and the chosen result is held until the window has focus before it goes
 * back through nativeOnMultiplayerChoice.
 */
package org.solrevo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLInputDiagnostics;

/**
 * Static fields are shared by every instance and are read from whichever thread calls the facades,
 * which is why the flags are volatile. Instance fields are touched from lifecycle callbacks and
 * from runnables posted to the UI thread.
 */
public final class SolreVoActivity extends SDLActivity {
    /**
     * Broadcast from onDestroy after a spatial panel exits on its own; setPackage keeps delivery
     * inside this app's package.
     */
    public static final String ACTION_QUIT_SPATIAL_APP =
            "org.solrevo.android.action.QUIT_SPATIAL_APP";
    /**
     * Request code that onActivityResult uses to recognise the result of the diagnostics export
     * picker; any other request code is ignored there.
     */
    private static final int REQUEST_EXPORT_INPUT_DIAGNOSTICS = 4101;
    /**
     * Choice codes passed to nativeOnMultiplayerChoice. The value -1 marks "nothing pending" and
     * is never sent to native code, because dispatchPendingMultiplayerChoice returns early when it
     * sees it.
     */
    private static final int MULTIPLAYER_CANCEL = 0;
    private static final int MULTIPLAYER_SKIRMISH = 1;
    private static final int MULTIPLAYER_NETWORK = 2;
    private static final int MULTIPLAYER_NO_PENDING_CHOICE = -1;
    /**
     * Fallback values returned by the selection-snapshot size and version facades while the
     * spatial bridge is not ready or its symbols are missing.
     */
    private static final int QUEST_SELECTION_SNAPSHOT_VERSION = 3;
    /**
     * Tactical snapshot layout this Java side expects; readAndroidTacticalSnapshot parses the
     * snapshot only when native reports exactly this version and byte count.
     */
    public static final int ANDROID_TACTICAL_SNAPSHOT_VERSION = 1;
    public static final int ANDROID_TACTICAL_SNAPSHOT_BYTES = 64;
    private static final int QUEST_SELECTION_SNAPSHOT_BYTES = 1440;

    private static final String TAG = "SolreVo";
    /**
     * The single spatial panel instance, used by the static facades. onCreate sets it only in
     * spatial mode, and onDestroy clears it only while it still points to that instance. The weak
     * reference does not keep a destroyed activity reachable.
     */
    private static volatile WeakReference<SolreVoActivity> spatialPanelActivity =
            new WeakReference<SolreVoActivity>(null);
    /**
     * Set in onCreate once the radar toggle call succeeds, in both modes, and cleared by onDestroy
     * or by any UnsatisfiedLinkError from the radar, selection, mission or tactical bridges. After
     * that, those facades return defaults until a later onCreate sets it again.
     */
    private static volatile boolean spatialNativeReady;
    /**
     * True only after nativeConfigureLanguage succeeded in the current onCreate;
     * applyLanguagePreference refuses live updates while it is false.
     */
    private static volatile boolean languageNativeReady;
    /**
     * Host requests are recorded even when no panel is running, so onCreate can apply them when a
     * spatial panel starts.
     */
    private static volatile boolean spatialRadarRequested;
    private static volatile boolean spatialSidebarRequested;
    /**
     * Gates every sidebar facade, independently of spatialNativeReady, so a missing sidebar symbol
     * does not disable radar or selection.
     */
    private static volatile boolean spatialSidebarNativeReady;
    /**
     * Set and cleared from outside; consumeSpatialWindowAdjustment reads it on each scroll event.
     */
    private static volatile SpatialWindowScrollListener spatialWindowScrollListener;

    /**
     * Null means the launch was rejected as a duplicate, startup failed before SDL's onCreate, or
     * onDestroy already released the lease.
     */
    private SdlEngineLease.Lease engineLease;
    /**
     * Set when acquireForActivity returned no lease; every lifecycle method then skips engine
     * work.
     */
    private boolean duplicateRejected;
    /**
     * Set just before super.onCreate runs, so a failure thrown inside SDL's own onCreate is
     * handled as an after-super failure.
     */
    private boolean sdlSuperOnCreateEntered;
    /**
     * Failure before super.onCreate: the lease is already released and shouldInitializeSDL refuses
     * to start SDL.
     */
    private boolean startupFailedBeforeSuper;
    /**
     * Failure after SDL's onCreate ran: the lease is kept in the stopping state until onDestroy
     * releases it.
     */
    private boolean startupFailedAfterSuper;
    /**
     * Fixed for the activity's life from the lease mode; it decides between the host toolbar and
     * the overlay buttons, and whether the quit broadcast is sent.
     */
    private boolean spatialPanel;
    /**
     * Set only by finishSpatialPanelActivity, so onDestroy can tell a finish asked for by the host
     * from the game exiting by itself.
     */
    private boolean spatialHostRequestedFinish;
    /**
     * Tracked so multiplayer choices are delivered only while the window has focus.
     */
    private boolean windowHasFocus;
    private GameDiagnostics gameDiagnostics;

    /**
     * Mirrors the value last sent to nativeSetHandPanMode; it falls back to false when the native
     * call fails.
     */
    private boolean handPanMode;
    private Button backButton;
    private Button panButton;
    private Button diagnosticsButton;
    private Button savesButton;
    private Button tacticalButton;
    /**
     * Kept so the relay ready and failure handlers can dismiss the "connecting" dialog.
     */
    private AlertDialog multiplayerProgressDialog;
    /**
     * A completed choice waiting for delivery to native code, or MULTIPLAYER_NO_PENDING_CHOICE.
     */
    private int pendingMultiplayerChoice = MULTIPLAYER_NO_PENDING_CHOICE;
    /**
     * True from the moment the transport picker opens until a choice completes; it blocks a second
     * picker and drops late relay callbacks.
     */
    private boolean multiplayerSelectionActive;
    /**
     * Incremented on each dispatch so a delayed delivery can detect that a newer dispatch
     * superseded it.
     */
    private long multiplayerChoiceGeneration;

    /**
     * Returning true consumes the scroll event so neither SDL nor the view tree sees it.
     */
    public interface SpatialWindowScrollListener {
        boolean onSpatialWindowScroll(float horizontalClicks, float verticalClicks);
    }

    /**
     * Replaces any earlier listener; only one listener is kept process-wide.
     */
    public static void setSpatialWindowScrollListener(
            SpatialWindowScrollListener listener) {
        spatialWindowScrollListener = listener;
    }

    /**
     * Clears the field only when the caller is the current listener, so a late unregister from an
     * old listener cannot remove a newer one.
     */
    public static void clearSpatialWindowScrollListener(
            SpatialWindowScrollListener listener) {
        if (spatialWindowScrollListener == listener) {
            spatialWindowScrollListener = null;
        }
    }

    /**
     * Generic motion events include mouse and controller scroll; a consumed scroll never reaches
     * SDL.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (consumeSpatialWindowAdjustment(event)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Touch events are checked as well, but only events whose action is ACTION_SCROLL can be
     * consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (consumeSpatialWindowAdjustment(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    // Scroll-wheel events go to the registered spatial window listener first.
    private static boolean consumeSpatialWindowAdjustment(MotionEvent event) {
        // Anything other than a scroll, including a null event, falls through to normal dispatch.
        if (event == null
                || event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
            return false;
        }

        // The volatile field is read once, so the null check and the call use the same listener
        // even if another thread changes it.
        SpatialWindowScrollListener listener = spatialWindowScrollListener;
        if (listener == null) {
            return false;
        }

        float horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
        float vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        // Some devices report wheel movement only on AXIS_SCROLL, so it is read when AXIS_VSCROLL
        // is zero. A horizontal-only event therefore still tries AXIS_SCROLL for its vertical
        // value.
        if (vertical == 0) {
            vertical = event.getAxisValue(MotionEvent.AXIS_SCROLL);
        }
        return listener.onSpatialWindowScroll(horizontal, vertical);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources for this activity are resolved through the stored language preference from the
        // first moment the activity has a context.
        super.attachBaseContext(LanguagePreferences.wrap(base));
    }

    // SDL starts only for an accepted, non-duplicate lease.
    @Override
    protected boolean shouldInitializeSDL() {
        return engineLease != null
                && !duplicateRejected
                && !startupFailedBeforeSuper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Acquisition returns null when an engine already owns the lease, which is how a second
        // launch is detected.
        engineLease = SdlEngineLease.acquireForActivity();
        // Android requires super.onCreate even for an activity that finishes immediately. Clearing
        // mSDLInitializationAccepted and setting duplicateRejected first keeps SDL from being
        // started by it.
        if (engineLease == null) {
            duplicateRejected = true;
            mSDLInitializationAccepted = false;
            Log.e(TAG, "SDL engine lease rejected duplicate Activity launch");
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        try {
            // The mode comes from whatever the host requested before launch, via
            // requestSpatialPanelMode or requestFlatMode.
            spatialPanel = engineLease.mode == SdlEngineLease.Mode.SPATIAL;
            setQuestPanelScrollRoutingEnabled(spatialPanel);
            if (spatialPanel) {
                // Only a spatial activity is published to the static facades; a flat launch leaves
                // any existing reference untouched.
                spatialPanelActivity =
                        new WeakReference<SolreVoActivity>(this);
            }

            // Make sure the art assets are available before SDL starts.
            ModernArtAssets.ensureAvailable(this);
            // Set before the call, not after, so an exception inside SDL's onCreate takes the
            // branch that defers the lease release to onDestroy.
            sdlSuperOnCreateEntered = true;
            super.onCreate(savedInstanceState);
            // The lease can be invalidated while SDL starts; throwing here goes through the
            // after-super failure path below.
            if (!SdlEngineLease.markRunning(engineLease)) {
                throw new IllegalStateException(
                        "SDL engine lease was invalidated during startup");
            }
            // Seeds the focus flag in case the window already has focus, since
            // onWindowFocusChanged may not fire for that state.
            windowHasFocus = getWindow() != null
                    && getWindow().getDecorView().hasWindowFocus();
            SDLInputDiagnostics.initialize(this);
            gameDiagnostics = new GameDiagnostics(this, spatialPanel);
            // Cleared before the attempt so a failed configure leaves live language updates
            // disabled.
            languageNativeReady = false;
            try {
                // Each native bridge is tried separately, so a missing symbol disables only its
                // own feature and startup continues.
                nativeConfigureLanguage(LanguagePreferences.get(this),
                        LanguagePreferences.systemLanguageTag());
                languageNativeReady = true;
                nativeSetHandPanMode(false);
            } catch (UnsatisfiedLinkError error) {
                Log.w(TAG, "Native language bridge is unavailable", error);
            }
            try {
                // Radar is enabled only for a spatial panel whose host already asked for it; a
                // flat launch sends false but still marks the bridge ready.
                nativeSetQuestSpatialRadarEnabled(spatialPanel
                        && spatialRadarRequested);
                spatialNativeReady = true;
                Log.i(TAG, "Spatial native bridge ready; detachedRadar="
                        + (spatialPanel && spatialRadarRequested));
            } catch (UnsatisfiedLinkError error) {
                spatialNativeReady = false;
                Log.w(TAG, "Native Quest presentation bridge is unavailable",
                        error);
            }
            try {
                // The focus call shares this try block, so a missing focus symbol also marks the
                // sidebar bridge unavailable.
                nativeSetQuestSpatialSidebarEnabled(spatialPanel
                        && spatialSidebarRequested);
                spatialSidebarNativeReady = true;
                nativeSetQuestSpatialSidebarFocus(spatialPanel);
                Log.i(TAG, "Spatial native sidebar bridge ready; detachedSidebar="
                        + (spatialPanel && spatialSidebarRequested));
            } catch (UnsatisfiedLinkError error) {
                spatialSidebarNativeReady = false;
                Log.w(TAG, "Native Quest sidebar bridge is unavailable", error);
            }
            // Runs after the native bridges are configured because setHandPanMode calls into
            // native code.
            installQuestControls();
            SDLInputDiagnostics.logMarker(
                    "activity-onCreate mode=" + engineLease.mode
                            + " generation=" + engineLease.generation);
        } catch (RuntimeException | Error startupError) {
            // The cleanup depends on whether SDL's onCreate was entered, because onDestroy only
            // follows an activity that got that far.
            if (sdlSuperOnCreateEntered) {
                // SDL's onCreate already ran; onDestroy releases the lease.
                startupFailedAfterSuper = true;
                SdlEngineLease.markStopping(engineLease);
            } else {
                // Nothing later will run onDestroy cleanup for this lease, so it is released here
                // and the field cleared. shouldInitializeSDL then returns false.
                setQuestPanelScrollRoutingEnabled(false);
                startupFailedBeforeSuper = true;
                mSDLInitializationAccepted = false;
                SdlEngineLease.release(engineLease);
                engineLease = null;
            }
            // The original error is rethrown unchanged after the lease bookkeeping is done.
            throw startupError;
        }
    }

    @Override
    protected void onResume() {
        if (duplicateRejected || startupFailedBeforeSuper
                || startupFailedAfterSuper
                || engineLease == null || !sdlSuperOnCreateEntered) {
            if (!startupFailedAfterSuper) {
                super.onResume();
            }
            return;
        }
        // From here the lease started normally. Native calls are guarded one by one, so a missing
        // symbol only affects its own call.
        super.onResume();
        // Gives native sidebar focus back on resume, mirroring the focus release in onPause.
        if (spatialPanel && spatialSidebarNativeReady) {
            try {
                nativeSetQuestSpatialSidebarFocus(true);
            } catch (UnsatisfiedLinkError error) {
                spatialSidebarNativeReady = false;
                Log.w(TAG, "Native Quest sidebar focus bridge is unavailable",
                        error);
            }
        }
        try {
            // A missing network-resume symbol is only logged; it clears no readiness flag.
            nativeNetworkResumed();
        } catch (UnsatisfiedLinkError error) {
            Log.w(TAG, "Native network refresh is unavailable", error);
        }
        SDLInputDiagnostics.logMarker("activity-onResume");
        if (gameDiagnostics != null) {
            gameDiagnostics.lifecycle("resumed");
        }
    }

    @Override
    protected void onPause() {
        // Activities that never reached SDL's onCreate go straight to the framework's onPause.
        if (duplicateRejected || startupFailedBeforeSuper
                || engineLease == null || !sdlSuperOnCreateEntered) {
            super.onPause();
            return;
        }
        if (startupFailedAfterSuper) {
            return;
        }
        // Native work happens before super.onPause, while SDL is still running.
        if (spatialPanel && spatialSidebarNativeReady) {
            try {
                nativeSetQuestSpatialSidebarFocus(false);
            } catch (UnsatisfiedLinkError error) {
                spatialSidebarNativeReady = false;
                Log.w(TAG, "Native Quest sidebar focus bridge is unavailable",
                        error);
            }
        }
        // Clears the tactical controls in native code when the game is paused; this is a no-op
        // while the spatial bridge is unavailable.
        clearAndroidTacticalControls();
        SDLInputDiagnostics.logMarker("activity-onPause");
        if (gameDiagnostics != null) {
            gameDiagnostics.lifecycle("paused");
        }
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (duplicateRejected || startupFailedBeforeSuper
                || startupFailedAfterSuper
                || engineLease == null || !sdlSuperOnCreateEntered) {
            return;
        }
        super.onWindowFocusChanged(hasFocus);
        // The flag is updated after SDL handles the focus change and before any pending
        // multiplayer choice is delivered.
        windowHasFocus = hasFocus;
        SDLInputDiagnostics.logMarker("window-focus=" + hasFocus);
        // A choice that completed while a dialog held focus, or while the activity was in the
        // background, is delivered once focus returns.
        if (hasFocus) {
            dispatchPendingMultiplayerChoice();
        }
    }

    // A spatial panel keeps native focus when it loses window focus, unless
    // it is finishing.
    @Override
    protected boolean shouldKeepNativeFocusOnWindowFocusLoss() {
        // Keeps the engine's input focus while the host's toolbar or other windows take window
        // focus.
        return spatialPanel && !isFinishing();
    }

    @Override
    protected void onDestroy() {
        // Diagnostics are closed before the guards, so every destroy path closes them, including a
        // rejected duplicate.
        if (gameDiagnostics != null) {
            gameDiagnostics.close();
            gameDiagnostics = null;
        }
        // Comparing with this keeps a duplicate or flat instance from clearing another panel's
        // reference.
        SolreVoActivity rememberedSpatial = spatialPanelActivity.get();
        if (rememberedSpatial == this) {
            spatialPanelActivity = new WeakReference<SolreVoActivity>(null);
        }
        // None of these cases owns a running lease, so only the framework teardown runs.
        if (duplicateRejected || startupFailedBeforeSuper
                || engineLease == null || !sdlSuperOnCreateEntered) {
            super.onDestroy();
            return;
        }
        // The lease was left stopping by onCreate. It is released in finally so even an exception
        // from SDL's onDestroy frees it.
        if (startupFailedAfterSuper) {
            SdlEngineLease.markStopping(engineLease);
            try {
                super.onDestroy();
            } finally {
                setQuestPanelScrollRoutingEnabled(false);
                SdlEngineLease.release(engineLease);
                engineLease = null;
            }
            return;
        }
        SDLInputDiagnostics.logMarker("activity-onDestroy");

        // Captured before the field is cleared in finally, so markStopping and release act on the
        // same lease.
        final SdlEngineLease.Lease expiredLease = engineLease;

        clearAndroidTacticalControls();

        // A picker still open at destroy is turned into a cancel, so native code is not left
        // waiting for an answer.
        if (multiplayerSelectionActive) {
            // Stop the relay before reporting the cancellation to native code.
            AndroidRelayClient.stop();
            multiplayerSelectionActive = false;
            pendingMultiplayerChoice = MULTIPLAYER_CANCEL;
        }
        // Forced delivery ignores window focus, which is usually gone by now.
        dispatchPendingMultiplayerChoice(true);
        try {
            // Resets native pan mode so the next engine session does not start with pan still on.
            nativeSetHandPanMode(false);
        } catch (UnsatisfiedLinkError error) {
            Log.w(TAG, "Native pan bridge is unavailable during shutdown", error);
        }
        try {
            // Radar and selection state are cleared only for a spatial panel whose bridge is still
            // usable.
            if (spatialPanel && spatialNativeReady) {
                nativeSetQuestSpatialRadarEnabled(false);
                nativeClearQuestSelectionSnapshot();
            }
        } catch (UnsatisfiedLinkError error) {
            Log.w(TAG, "Native radar/selection bridge is unavailable during shutdown",
                    error);
        }
        try {
            if (spatialPanel && spatialSidebarNativeReady) {
                nativeSetQuestSpatialSidebarEnabled(false);
                nativeClearQuestSpatialSidebar();
                nativeSetQuestSpatialSidebarFocus(false);
            }
        } catch (UnsatisfiedLinkError error) {
            Log.w(TAG, "Native sidebar bridge is unavailable during shutdown",
                    error);
        }
        // Decided before teardown. A host-requested finish or a configuration-change recreation
        // sends no quit broadcast; only a spatial panel ending by itself does.
        boolean notifySpatialAppQuit = spatialPanel
                && !spatialHostRequestedFinish
                && !isChangingConfigurations();
        // Clearing the flags before super.onDestroy makes every static facade return its default
        // from this point on.
        spatialNativeReady = false;
        languageNativeReady = false;
        spatialSidebarNativeReady = false;
        // The lease moves to stopping before SDL tears down and is released afterwards in finally,
        // so pollers see stopping during the teardown.
        SdlEngineLease.markStopping(expiredLease);
        try {
            super.onDestroy();
        } finally {
            setQuestPanelScrollRoutingEnabled(false);
            SdlEngineLease.release(expiredLease);
            engineLease = null;

            if (notifySpatialAppQuit) {
                // "Exit Game" ends the whole Spatial task, not only this panel.
                sendBroadcast(new Intent(ACTION_QUIT_SPATIAL_APP)
                        .setPackage(getPackageName()));
                Log.i(TAG, "Natural Exit Game completed; requested full Spatial task exit");
            }
        }
    }

    /**
     * Both requests return a generation that callers pass to cancelModeRequest, spatialLeaseState,
     * awaitSpatialPanelRelease and finishSpatialPanelActivity.
     */
    public static long requestSpatialPanelMode() {
        return SdlEngineLease.request(SdlEngineLease.Mode.SPATIAL);
    }

    public static long requestFlatMode() {
        return SdlEngineLease.request(SdlEngineLease.Mode.FLAT);
    }

    /**
     * Thin pass-throughs keyed by the generation that a request returned.
     */
    public static boolean cancelModeRequest(long generation) {
        return SdlEngineLease.cancelRequest(generation);
    }

    public static SdlEngineLease.State spatialLeaseState(long generation) {
        return SdlEngineLease.stateOf(generation);
    }

    // Polled native facades are gated on the current Spatial lease running.
    public static boolean isSpatialPanelEngineAlive() {
        return SdlEngineLease.isCurrentSpatialRunning();
    }

    // A closing or destroyed host counts as no longer hosted.
    public boolean isQuestSpatialHostedPanel() {
        return spatialPanel
                && !isFinishing()
                && !isDestroyed()
                && engineLease != null
                && SdlEngineLease.isCurrentSpatialRunning();
    }

    /**
     * The hosted check runs once on the calling thread and again inside the UI runnable, because
     * the panel may start finishing between the two.
     */
    public void requestQuestFlatVersionFromNative() {
        if (!isQuestSpatialHostedPanel()) {
            return;
        }
        runOnUiThread(() -> {
            if (isQuestSpatialHostedPanel()) {
                sendSpatialFlatRequest();
            }
        });
    }

    /**
     * The request is stored first, so a panel started later picks it up in onCreate. It is applied
     * now only when a live spatial panel has a working bridge.
     */
    public static void setSpatialRadarRequested(boolean requested) {
        spatialRadarRequested = requested;
        SolreVoActivity activity = spatialPanelActivity.get();
        if (activity == null || !activity.spatialPanel || !spatialNativeReady) {
            return;
        }
        try {
            nativeSetQuestSpatialRadarEnabled(requested);
            Log.i(TAG, "Spatial native radar request applied=" + requested);
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest presentation bridge became unavailable", error);
        }
    }

    /**
     * Readiness alone is not enough; the current spatial lease must also be running.
     */
    public static boolean isSpatialNativeReady() {
        return spatialNativeReady && isSpatialPanelEngineAlive();
    }

    // Only the currently hosted Spatial panel may change the native language.
    public static boolean applyLanguagePreference() {
        // Any failed check returns false before native code is touched. True means both the native
        // language and the overlay button text were refreshed.
        SolreVoActivity activity = spatialPanelActivity.get();
        if (activity == null || !activity.spatialPanel || !languageNativeReady
                || !spatialNativeReady
                || activity.engineLease == null
                || !SdlEngineLease.isCurrent(activity.engineLease,
                activity.engineLease.generation, SdlEngineLease.Mode.SPATIAL)
                || !SdlEngineLease.isCurrentSpatialRunning()
                || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        try {
            nativeConfigureLanguage(LanguagePreferences.get(activity),
                    LanguagePreferences.systemLanguageTag());
            activity.updateQuestControlLanguage();
            return true;
        } catch (UnsatisfiedLinkError error) {
            Log.w(TAG, "Native language bridge is unavailable during live update", error);
            // One missing symbol turns off live language updates until the next onCreate.
            languageNativeReady = false;
            return false;
        }
    }

    /**
     * As with radar, the request is kept for later, and it is sent to native code only when a
     * spatial panel has a working sidebar bridge.
     */
    public static void setSpatialSidebarRequested(boolean requested) {
        spatialSidebarRequested = requested;
        SolreVoActivity activity = spatialPanelActivity.get();
        if (activity == null || !activity.spatialPanel || !spatialSidebarNativeReady) {
            return;
        }
        try {
            nativeSetQuestSpatialSidebarEnabled(requested);
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            Log.w(TAG, "Native Quest sidebar bridge became unavailable", error);
        }
    }

    /**
     * Checks the lease before asking native code, so a stopping engine reports the sidebar as not
     * ready.
     */
    public static boolean isSpatialSidebarReady() {
        if (!spatialSidebarNativeReady || !isSpatialPanelEngineAlive()) {
            return false;
        }
        try {
            return nativeIsSpatialSidebarReady();
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            Log.w(TAG, "Native Quest sidebar readiness is unavailable", error);
            return false;
        }
    }

    /**
     * While the bridge is unavailable, width and height fall back to 160 by 242, so callers can
     * still size buffers.
     */
    public static int spatialSidebarWidth() {
        if (!spatialSidebarNativeReady) return 160;
        try {
            return nativeGetQuestSpatialSidebarWidth();
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            return 160;
        }
    }

    public static int spatialSidebarHeight() {
        if (!spatialSidebarNativeReady) return 242;
        try {
            return nativeGetQuestSpatialSidebarHeight();
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            return 242;
        }
    }

    /**
     * The generation reads 0 when unavailable; callers compare it with the value passed to
     * copySpatialSidebarFrame.
     */
    public static long spatialSidebarGeneration() {
        if (!spatialSidebarNativeReady) {
            return 0;
        }
        try {
            return nativeGetQuestSpatialSidebarGeneration();
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            Log.w(TAG, "Native Quest sidebar generation is unavailable", error);
            return 0;
        }
    }

    /**
     * Returns 0 without calling native code when the bridge is off or no buffer is given;
     * otherwise native code fills destination rows using the given stride.
     */
    public static long copySpatialSidebarFrame(ByteBuffer destination,
            int destinationStride, long expectedGeneration) {
        if (!spatialSidebarNativeReady || destination == null) {
            return 0;
        }
        try {
            return nativeCopyQuestSpatialSidebarFrame(
                    destination, destinationStride, expectedGeneration);
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            Log.w(TAG, "Native Quest sidebar frame bridge is unavailable", error);
            return 0;
        }
    }

    /**
     * Returns 0 when unavailable, so a caller sizing a buffer from it allocates nothing.
     */
    public static int spatialSidebarHintSize() {
        if (!spatialSidebarNativeReady) {
            return 0;
        }
        try {
            return nativeGetQuestSpatialSidebarHintSize();
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            Log.w(TAG, "Native Quest sidebar hint size is unavailable", error);
            return 0;
        }
    }

    /**
     * Returns -1 when the bridge is off or the buffer is null, which differs from the 0 that the
     * frame copy returns in the same case.
     */
    public static long copySpatialSidebarHint(ByteBuffer destination,
            long expectedGeneration) {
        if (!spatialSidebarNativeReady || destination == null) {
            return -1;
        }
        try {
            return nativeCopyQuestSpatialSidebarHint(destination,
                    expectedGeneration);
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            Log.w(TAG, "Native Quest sidebar hint bridge is unavailable", error);
            return -1;
        }
    }

    public static void clearSpatialSidebarHint() {
        if (!spatialSidebarNativeReady) {
            return;
        }
        try {
            nativeClearQuestSpatialSidebarHint();
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            Log.w(TAG, "Native Quest sidebar hint clear is unavailable", error);
        }
    }

    /**
     * Pointer and scroll input are queued for native code to consume; these are gated only on the
     * sidebar flag, not on the lease state.
     */
    public static void queueSpatialSidebarPointer(int x, int y, int phase) {
        if (!spatialSidebarNativeReady) return;
        try {
            nativeQueueQuestSpatialSidebarPointer(x, y, phase);
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            Log.w(TAG, "Native Quest sidebar pointer bridge is unavailable", error);
        }
    }

    public static void queueSpatialSidebarScroll(int x, int y, float dx, float dy) {
        if (!spatialSidebarNativeReady) return;
        try {
            nativeQueueQuestSpatialSidebarScroll(x, y, dx, dy);
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            Log.w(TAG, "Native Quest sidebar scroll bridge is unavailable", error);
        }
    }

    /**
     * Clear and focus are no-ops while the sidebar bridge is off.
     */
    public static void clearSpatialSidebar() {
        if (!spatialSidebarNativeReady) return;
        try {
            nativeClearQuestSpatialSidebar();
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            Log.w(TAG, "Native Quest sidebar clear bridge is unavailable", error);
        }
    }

    public static void setSpatialSidebarFocus(boolean focused) {
        if (!spatialSidebarNativeReady) return;
        try {
            nativeSetQuestSpatialSidebarFocus(focused);
        } catch (UnsatisfiedLinkError error) {
            spatialSidebarNativeReady = false;
            Log.w(TAG, "Native Quest sidebar focus bridge is unavailable", error);
        }
    }

    /**
     * Unlike the other radar facades, this one checks no readiness flag and does not clear
     * spatialNativeReady on failure.
     */
    public static boolean isSpatialRadarReady() {
        try {
            return nativeIsSpatialRadarReady();
        } catch (UnsatisfiedLinkError error) {
            Log.w(TAG, "Native radar readiness bridge is unavailable", error);
            return false;
        }
    }

    /**
     * Reports false while the bridge or the spatial engine is down; centerSpatialMapOnBase relies
     * on this.
     */
    public static boolean isSpatialMissionActive() {
        if (!spatialNativeReady || !isSpatialPanelEngineAlive()) return false;
        try {
            return nativeIsSpatialMissionActive();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native mission-state bridge is unavailable", error);
            return false;
        }
    }

    /**
     * Native values outside 0 to 4 are folded to 0, so a native value of 7 comes back as 0, the
     * same as an unavailable engine.
     */
    public static int getQuestSpatialPresentationState() {
        if (!spatialNativeReady || !isSpatialPanelEngineAlive()) {
            return 0;
        }
        try {
            int state = nativeGetQuestSpatialPresentationState();
            return state >= 0 && state <= 4 ? state : 0;
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native presentation-state bridge is unavailable", error);
            return 0;
        }
    }

    /**
     * Only 1 and 2 pass through; any other native value, including 0, becomes 0.
     */
    public static int getSpatialFaction() {
        if (!spatialNativeReady || !isSpatialPanelEngineAlive()) {
            return 0;
        }
        try {
            int faction = nativeGetQuestSpatialFaction();
            return faction == 1 || faction == 2 ? faction : 0;
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native faction bridge is unavailable", error);
            return 0;
        }
    }

    /**
     * Valid colors are 0 to 5. The value -1 stands for both "out of range" and "unavailable", so 6
     * becomes -1.
     */
    public static int getSpatialPlayerColor() {
        if (!spatialNativeReady || !isSpatialPanelEngineAlive()) {
            return -1;
        }
        try {
            int color = nativeGetQuestSpatialPlayerColor();
            return color >= 0 && color < 6 ? color : -1;
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native player-color bridge is unavailable", error);
            return -1;
        }
    }

    /**
     * Gated on both the flag and a running spatial lease before native code is asked whether a
     * frame exists.
     */
    public static boolean isSpatialRadarFrameReady() {
        if (!spatialNativeReady || !isSpatialPanelEngineAlive()) {
            return false;
        }
        try {
            return nativeIsQuestSpatialRadarFrameReady();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest radar frame readiness is unavailable", error);
            return false;
        }
    }

    /**
     * Radar dimensions default to 128 by 128 when the bridge is off or missing.
     */
    public static int spatialRadarWidth() {
        if (!spatialNativeReady) return 128;
        try {
            return nativeGetQuestSpatialRadarWidth();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            return 128;
        }
    }

    public static int spatialRadarHeight() {
        if (!spatialNativeReady) return 128;
        try {
            return nativeGetQuestSpatialRadarHeight();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            return 128;
        }
    }

    /**
     * A generation of 0 is returned when unavailable, matching the value copySpatialRadarFrame
     * reports when it copies nothing.
     */
    public static long spatialRadarGeneration() {
        if (!spatialNativeReady) return 0;
        try {
            return nativeGetQuestSpatialRadarGeneration();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest radar generation is unavailable", error);
            return 0;
        }
    }

    /**
     * Returns 0 without calling native code for a null buffer or an unavailable bridge.
     */
    public static long copySpatialRadarFrame(ByteBuffer destination,
            int destinationStride, long expectedGeneration) {
        if (!spatialNativeReady || destination == null) return 0;
        try {
            return nativeCopyQuestSpatialRadarFrame(
                    destination, destinationStride, expectedGeneration);
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest radar frame bridge is unavailable", error);
            return 0;
        }
    }

    public static void clearSpatialRadar() {
        if (!spatialNativeReady) return;
        try {
            nativeClearQuestSpatialRadar();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest radar clear bridge is unavailable", error);
        }
    }

    /**
     * Map-coordinate input is dropped silently unless the spatial lease is running; nothing is
     * queued for a later engine.
     */
    public static void queueSpatialRadarCenter(int mapX, int mapY) {
        if (!spatialNativeReady || !isSpatialPanelEngineAlive()) return;
        try {
            nativeQueueQuestSpatialRadarCenter(mapX, mapY);
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest radar navigation bridge is unavailable", error);
        }
    }

    public static void queueSpatialRadarAction(int mapX, int mapY) {
        if (!spatialNativeReady || !isSpatialPanelEngineAlive()) return;
        try {
            nativeQueueQuestSpatialRadarAction(mapX, mapY);
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest radar action bridge is unavailable", error);
        }
    }

    /**
     * Consuming returns 0 when the engine is down, the same value as no feedback.
     */
    public static int consumeSpatialRadarFeedback() {
        if (!spatialNativeReady || !isSpatialPanelEngineAlive()) return 0;
        try {
            return nativeConsumeQuestSpatialRadarFeedback();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest radar feedback bridge is unavailable", error);
            return 0;
        }
    }

    /**
     * Display mode reads 0 while unavailable; queueSpatialRadarDisplayMode drops requests in the
     * same state.
     */
    public static int spatialRadarDisplayMode() {
        if (!spatialNativeReady || !isSpatialPanelEngineAlive()) return 0;
        try {
            return nativeGetQuestSpatialRadarDisplayMode();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest radar display mode is unavailable", error);
            return 0;
        }
    }

    public static boolean isSpatialRadarScoreAvailable() {
        if (!spatialNativeReady || !isSpatialPanelEngineAlive()) return false;
        try {
            return nativeIsQuestSpatialRadarScoreAvailable();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest radar score capability is unavailable", error);
            return false;
        }
    }

    public static void queueSpatialRadarDisplayMode(int mode) {
        if (!spatialNativeReady || !isSpatialPanelEngineAlive()) return;
        try {
            nativeQueueQuestSpatialRadarDisplayMode(mode);
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest radar mode bridge is unavailable", error);
        }
    }

    /**
     * The constants are returned when native code cannot be asked, so a caller can still allocate
     * a buffer of the expected size.
     */
    public static int spatialSelectionSnapshotSize() {
        if (!spatialNativeReady) return QUEST_SELECTION_SNAPSHOT_BYTES;
        try {
            return nativeGetQuestSelectionSnapshotSize();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest selection snapshot size is unavailable", error);
            return QUEST_SELECTION_SNAPSHOT_BYTES;
        }
    }

    public static int spatialSelectionSnapshotVersion() {
        if (!spatialNativeReady) return QUEST_SELECTION_SNAPSHOT_VERSION;
        try {
            return nativeGetQuestSelectionSnapshotVersion();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest selection snapshot version is unavailable", error);
            return QUEST_SELECTION_SNAPSHOT_VERSION;
        }
    }

    public static long spatialSelectionGeneration() {
        if (!spatialNativeReady) return 0;
        try {
            return nativeGetQuestSelectionGeneration();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest selection generation is unavailable", error);
            return 0;
        }
    }

    /**
     * Native code needs a direct buffer; a heap buffer is rejected with -1 before the native call.
     */
    public static long copySpatialSelectionSnapshot(ByteBuffer destination,
            long expectedGeneration) {
        if (!spatialNativeReady || destination == null
                || !destination.isDirect()) {
            return -1;
        }
        try {
            return nativeCopyQuestSelectionSnapshot(destination,
                    expectedGeneration);
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest selection snapshot bridge is unavailable", error);
            return -1;
        }
    }

    public static void clearSpatialSelection() {
        if (!spatialNativeReady) return;
        try {
            nativeClearQuestSelectionSnapshot();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Quest selection clear bridge is unavailable", error);
        }
    }

    /**
     * Returns native code's own acceptance result; false also covers an unavailable bridge.
     */
    public static boolean queueAndroidTacticalCommand(int type, int argument) {
        if (!spatialNativeReady) return false;
        try {
            return nativeQueueAndroidTacticalCommand(type, argument);
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Android tactical command bridge is unavailable",
                    error);
            return false;
        }
    }

    /**
     * While the bridge is off, these report the expected constants, so readAndroidTacticalSnapshot
     * passes its check and then gets -1 from the copy.
     */
    public static int androidTacticalSnapshotSize() {
        if (!spatialNativeReady) return ANDROID_TACTICAL_SNAPSHOT_BYTES;
        try {
            return nativeGetAndroidTacticalSnapshotSize();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            return ANDROID_TACTICAL_SNAPSHOT_BYTES;
        }
    }

    public static int androidTacticalSnapshotVersion() {
        if (!spatialNativeReady) return ANDROID_TACTICAL_SNAPSHOT_VERSION;
        try {
            return nativeGetAndroidTacticalSnapshotVersion();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            return ANDROID_TACTICAL_SNAPSHOT_VERSION;
        }
    }

    /**
     * Same direct-buffer requirement as the selection snapshot; -1 means nothing was copied.
     */
    public static long copyAndroidTacticalSnapshot(ByteBuffer destination,
            long expectedGeneration) {
        if (!spatialNativeReady || destination == null
                || !destination.isDirect()) {
            return -1;
        }
        try {
            return nativeCopyAndroidTacticalSnapshot(destination,
                    expectedGeneration);
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Android tactical snapshot bridge is unavailable",
                    error);
            return -1;
        }
    }

    public static void clearAndroidTacticalControls() {
        if (!spatialNativeReady) return;
        try {
            nativeClearAndroidTacticalControls();
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native Android tactical clear bridge is unavailable",
                    error);
        }
    }

    /**
     * Completes asynchronously, with the lease's own result for that generation, within the given
     * timeout.
     */
    public static CompletableFuture<Boolean> awaitSpatialPanelRelease(
            long generation, long timeoutMillis) {
        return SdlEngineLease.awaitReleaseAsync(generation, timeoutMillis);
    }

    /**
     * SDL's current context is used, so the call does nothing unless it is an instance of this
     * activity.
     */
    public static void sendSpatialEscape() {
        Context context = getContext();
        if (!(context instanceof SolreVoActivity)) {
            return;
        }
        final SolreVoActivity activity = (SolreVoActivity) context;
        // Escape is sent as a down followed by an up on the UI thread, the same way the overlay
        // back button sends it.
        activity.runOnUiThread(() -> {
            SDLInputDiagnostics.logMarker("spatial-toolbar-back");
            SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_ESCAPE);
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_ESCAPE);
        });
    }

    /**
     * Centering is attempted only during an active spatial mission; true means the request was
     * handed to native code.
     */
    public static boolean centerSpatialMapOnBase() {
        if (!isSpatialMissionActive()) return false;
        try {
            nativeRequestQuestCenterBase();
            SDLInputDiagnostics.logMarker("spatial-toolbar-base");
            return true;
        } catch (UnsatisfiedLinkError error) {
            spatialNativeReady = false;
            Log.w(TAG, "Native base-centering bridge is unavailable", error);
            return false;
        }
    }

    /**
     * On the main thread the toggle runs inline; from any other thread it is posted to the UI
     * thread.
     */
    public static boolean toggleSpatialPanMode() {
        Context context = getContext();
        if (!(context instanceof SolreVoActivity)) {
            return false;
        }
        final SolreVoActivity activity = (SolreVoActivity) context;
        Runnable toggle = () -> activity.setHandPanMode(
                !activity.handPanMode, true);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toggle.run();
        } else {
            activity.runOnUiThread(toggle);
        }
        return activity.handPanMode;
    }

    /**
     * Delegates to the instance method, which itself hops to the UI thread.
     */
    public static void openSpatialSaveTransfer() {
        Context context = getContext();
        if (!(context instanceof SolreVoActivity)) {
            return;
        }
        ((SolreVoActivity) context).openSaveTransferFromNative();
    }

    @Override
    public void onBackPressed() {
        // A spatial panel asks the host for the flat version instead of
        // finishing itself.
        if (duplicateRejected || startupFailedBeforeSuper
                || engineLease == null || startupFailedAfterSuper
                || !sdlSuperOnCreateEntered) {
            // Until startup has fully succeeded, back presses are swallowed, neither finishing the
            // activity nor reaching SDL.
            return;
        }
        if (spatialPanel) {
            sendSpatialFlatRequest();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Broadcast within this package only; the spatial host decides what the flat version means.
     */
    private void sendSpatialFlatRequest() {
        sendBroadcast(new Intent("org.solrevo.android.action.EXIT_SPATIAL_GAME")
                .setPackage(getPackageName()));
    }

    /**
     * Ignored when no panel is held or when the generation is not the current spatial lease, so a
     * stale request cannot close a newer panel.
     */
    public static void finishSpatialPanelActivity(long generation) {
        SolreVoActivity activity = spatialPanelActivity.get();
        if (activity == null) {
            return;
        }
        if (!activity.spatialPanel
                || !SdlEngineLease.isCurrent(activity.engineLease, generation,
                SdlEngineLease.Mode.SPATIAL)) {
            return;
        }
        // Marking the finish as host-requested stops onDestroy from sending the quit broadcast.
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                activity.spatialHostRequestedFinish = true;
                activity.finish();
            }
        });
    }

    // Called from native code to let the player pick a multiplayer transport.
    public void showMultiplayerTransportDialog() {
        // The guard drops a second request while a picker is already open, or once the activity is
        // closing.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || multiplayerSelectionActive) {
                return;
            }
            multiplayerSelectionActive = true;
            // The order of this array fixes the index mapping in the click handler below: 0 local,
            // 1 create room, 2 join by code, 3 skirmish.
            String[] choices = {
                localizedString(R.string.multiplayer_local),
                localizedString(R.string.multiplayer_create),
                localizedString(R.string.multiplayer_join),
                localizedString(R.string.multiplayer_skirmish)
            };
            new AlertDialog.Builder(this)
                .setTitle(localizedString(R.string.multiplayer_title))
                .setItems(choices, (dialog, which) -> {
                    dialog.dismiss();
                    // The local option completes at once as a network choice, with no relay.
                    if (which == 0) {
                        completeMultiplayerChoice(MULTIPLAYER_NETWORK);
                    } else if (which == 1) {
                        // Creating a room needs no access code, so an empty string is passed.
                        beginRelayConnection(true, "");
                    } else if (which == 2) {
                        showRelayAccessCodeEditor();
                    } else if (which == 3) {
                        completeMultiplayerChoice(MULTIPLAYER_SKIRMISH);
                    }
                })
                .setNegativeButton(localizedString(R.string.cancel),
                        (dialog, which) ->
                            completeMultiplayerChoice(MULTIPLAYER_CANCEL))
                .setOnCancelListener(dialog ->
                        completeMultiplayerChoice(MULTIPLAYER_CANCEL))
                .show();
        });
    }

    private void showRelayAccessCodeEditor() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        // The visible-password variation shows the characters, and the caps flag asks the keyboard
        // for capitals.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setHint(localizedString(R.string.multiplayer_access_code_hint));
        // Enforce the access-code grammar while typing; submit-time
        // validation remains below.
        input.setFilters(new InputFilter[] { createAccessCodeFilter() });
        input.setSelectAllOnFocus(false);
        // The positive button gets a null listener here and is wired in the show listener, so an
        // invalid code can keep the dialog open instead of dismissing it.
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(localizedString(R.string.multiplayer_join))
            .setMessage(localizedString(R.string.multiplayer_access_code_prompt))
            .setView(input)
            .setNegativeButton(localizedString(R.string.cancel),
                    (ignored, which) ->
                        completeMultiplayerChoice(MULTIPLAYER_CANCEL))
            .setPositiveButton(localizedString(R.string.multiplayer_connect), null)
            .create();
        // Normalization runs again at submit time because the input filter only accepts or rejects
        // edits and never rewrites them.
        dialog.setOnShowListener(ignored ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String code = MultiplayerAccessCode.normalize(
                        input.getText().toString());
                if (!MultiplayerAccessCode.isValid(code)) {
                    input.setError(localizedString(
                            R.string.multiplayer_invalid_access_code));
                    return;
                }
                dialog.dismiss();
                beginRelayConnection(false, code);
            }));
        // Back or an outside tap reports a cancel, just like the negative button.
        dialog.setOnCancelListener(ignored ->
                completeMultiplayerChoice(MULTIPLAYER_CANCEL));
        dialog.show();
        input.requestFocus();
        // Keeps the soft keyboard open while the code is entered.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The filter checks the text as it would look after the edit. Returning null keeps the edit as
     * typed and returning an empty string rejects it.
     */
    private InputFilter createAccessCodeFilter() {
        return (source, start, end, destination, destinationStart,
                destinationEnd) -> {
            // Capacity is the current length minus the replaced span plus the inserted span.
            // Replacing "BC" in "ABCD" with "X" gives 4 - 2 + 1 = 3, and the candidate is "AXD".
            StringBuilder candidate = new StringBuilder(destination.length()
                    - (destinationEnd - destinationStart) + (end - start));
            candidate.append(destination, 0, destinationStart);
            candidate.append(source, start, end);
            candidate.append(destination, destinationEnd, destination.length());
            // A paste or keystroke that would exceed the code length is refused whole, not
            // truncated.
            if (candidate.length() > MultiplayerAccessCode.LENGTH) {
                return "";
            }
            String normalized = MultiplayerAccessCode.normalize(
                    candidate.toString());
            return MultiplayerAccessCode.isValidInput(normalized) ? null : "";
        };
    }

    /**
     * Both the cancel button and a back press stop the relay before reporting the cancel.
     */
    private void beginRelayConnection(boolean create, String code) {
        multiplayerProgressDialog = new AlertDialog.Builder(this)
            .setTitle(localizedString(R.string.multiplayer_title))
            .setMessage(localizedString(R.string.multiplayer_connecting))
            .setNegativeButton(localizedString(R.string.cancel), (dialog, which) -> {
                AndroidRelayClient.stop();
                completeMultiplayerChoice(MULTIPLAYER_CANCEL);
            })
            .setOnCancelListener(dialog -> {
                AndroidRelayClient.stop();
                completeMultiplayerChoice(MULTIPLAYER_CANCEL);
            })
            .create();
        // The dialog is stored and shown before the relay starts, so the ready and failure
        // handlers can dismiss it.
        multiplayerProgressDialog.show();
        AndroidRelayClient.start(create, code);
    }

    /**
     * Completion is ignored when no picker is open and nothing is pending. A completion that
     * arrives while an earlier choice still waits for focus replaces that choice.
     */
    private void completeMultiplayerChoice(int choice) {
        if (!multiplayerSelectionActive
                && pendingMultiplayerChoice == MULTIPLAYER_NO_PENDING_CHOICE) {
            return;
        }
        multiplayerSelectionActive = false;
        pendingMultiplayerChoice = choice;
        dispatchPendingMultiplayerChoice();
    }

    /**
     * The non-forced form waits for window focus.
     */
    private void dispatchPendingMultiplayerChoice() {
        dispatchPendingMultiplayerChoice(false);
    }

    // The destroy path forces delivery so native code always receives the
    // pending choice, even without window focus.
    private void dispatchPendingMultiplayerChoice(boolean force) {
        // Nothing to deliver.
        if (pendingMultiplayerChoice == MULTIPLAYER_NO_PENDING_CHOICE) {
            return;
        }
        // Without focus the choice stays pending, and onWindowFocusChanged retries when focus
        // returns.
        if (!force && !windowHasFocus) {
            return;
        }
        final int choice = pendingMultiplayerChoice;
        pendingMultiplayerChoice = MULTIPLAYER_NO_PENDING_CHOICE;
        // Example: dispatch 1 posts its delayed delivery, and then a forced dispatch takes
        // generation 2 and runs. When delivery 1 fires it sees 1 ≠ 2 and returns without calling
        // native code.
        final long generation = ++multiplayerChoiceGeneration;
        // Normal delivery waits 120 ms. A forced delivery from onDestroy runs at once, before SDL
        // tears down.
        Runnable delivery = () -> {
            // A newer dispatch supersedes this one.
            if (generation != multiplayerChoiceGeneration) {
                return;
            }
            // If focus was lost during the delay, the choice is put back as pending for the next
            // focus gain rather than dropped.
            if (!force && !windowHasFocus) {
                pendingMultiplayerChoice = choice;
                return;
            }
            try {
                nativeOnMultiplayerChoice(choice);
            } catch (UnsatisfiedLinkError error) {
                Log.w(TAG, "Native multiplayer selector is unavailable", error);
            }
        };
        if (force) {
            delivery.run();
        } else {
            // The delay is applied through the decor view's message queue on the UI thread.
            getWindow().getDecorView().postDelayed(delivery, 120);
        }
    }

    /**
     * Static entry points for relay results; they do nothing unless SDL's current context is this
     * activity.
     */
    public static void notifyAndroidRelayReady(String code, boolean hosting) {
        Context context = getContext();
        if (!(context instanceof SolreVoActivity)) {
            return;
        }
        ((SolreVoActivity) context).showRelayReady(code, hosting);
    }

    public static void notifyAndroidRelayFailure(String code) {
        Context context = getContext();
        if (!(context instanceof SolreVoActivity)) {
            return;
        }
        ((SolreVoActivity) context).showRelayFailure(code);
    }

    /**
     * The guard drops results that arrive after the selection was cancelled or completed, or after
     * the activity started closing.
     */
    private void showRelayReady(String code, boolean hosting) {
        runOnUiThread(() -> {
            if (!multiplayerSelectionActive || isFinishing() || isDestroyed()) {
                return;
            }
            dismissRelayProgress();
            // A joining client needs no further prompt, so the choice completes as network at
            // once.
            if (!hosting) {
                completeMultiplayerChoice(MULTIPLAYER_NETWORK);
                return;
            }
            // Copy the access code to the clipboard so the host can share it.
            ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The hosting code is copied to the clipboard, labelled with the multiplayer title,
            // when a clipboard service exists.
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        localizedString(R.string.multiplayer_title), code));
            }
            // The message uses the same wrapped context as localizedString so that the format
            // string follows the language preference.
            new AlertDialog.Builder(this)
                .setTitle(localizedString(R.string.multiplayer_room_ready))
                .setMessage(LanguagePreferences.wrap(getApplicationContext())
                        .getString(R.string.multiplayer_room_ready_format, code))
                .setPositiveButton(localizedString(R.string.continue_label),
                        (dialog, which) ->
                            completeMultiplayerChoice(MULTIPLAYER_NETWORK))
                .setOnCancelListener(dialog -> {
                    AndroidRelayClient.stop();
                    completeMultiplayerChoice(MULTIPLAYER_CANCEL);
                })
                .show();
        });
    }

    /**
     * The relay is stopped before the failure dialog appears, and every way out of that dialog
     * reports a cancel.
     */
    private void showRelayFailure(String stableCode) {
        runOnUiThread(() -> {
            if (!multiplayerSelectionActive || isFinishing() || isDestroyed()) {
                return;
            }
            dismissRelayProgress();
            AndroidRelayClient.stop();
            new AlertDialog.Builder(this)
                .setTitle(localizedString(R.string.multiplayer_connection_failed))
                .setMessage(localizedRelayFailure(stableCode))
                .setPositiveButton(localizedString(R.string.ok),
                        (dialog, which) ->
                            completeMultiplayerChoice(MULTIPLAYER_CANCEL))
                .setOnCancelListener(dialog ->
                        completeMultiplayerChoice(MULTIPLAYER_CANCEL))
                .show();
        });
    }

    /**
     * Codes are matched exactly. Any code not listed, including null, falls back to the generic
     * network message, so "timeout" gives the network error.
     */
    private String localizedRelayFailure(String stableCode) {
        if ("invite".equals(stableCode) || "access_code".equals(stableCode)) {
            return localizedString(R.string.multiplayer_error_access_code);
        }
        if ("full".equals(stableCode)) {
            return localizedString(R.string.multiplayer_error_full);
        }
        if ("compatibility".equals(stableCode) || "version".equals(stableCode)) {
            return localizedString(R.string.multiplayer_error_compatibility);
        }
        if ("protocol".equals(stableCode) || "bad_json".equals(stableCode)
                || "bad_request".equals(stableCode)) {
            return localizedString(R.string.multiplayer_error_protocol);
        }
        return localizedString(R.string.multiplayer_error_network);
    }

    /**
     * Safe to call repeatedly; the field is cleared after the first dismiss.
     */
    private void dismissRelayProgress() {
        if (multiplayerProgressDialog != null) {
            multiplayerProgressDialog.dismiss();
            multiplayerProgressDialog = null;
        }
    }

    /**
     * Native calls may come from any thread; the closing check runs on the UI thread right before
     * the launch.
     */
    public void openSaveTransferFromNative() {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            SDLInputDiagnostics.logMarker("game-controls-save-manager");
            startActivity(new Intent(this, SaveTransferActivity.class));
        });
    }

    /**
     * When the bridge is off, the size and version checks pass on the fallback constants, the copy
     * returns -1, and the empty snapshot is returned.
     */
    private AndroidTacticalSnapshot readAndroidTacticalSnapshot() {
        if (androidTacticalSnapshotSize() != ANDROID_TACTICAL_SNAPSHOT_BYTES
                || androidTacticalSnapshotVersion()
                        != ANDROID_TACTICAL_SNAPSHOT_VERSION) {
            return AndroidTacticalSnapshot.empty();
        }
        // A direct buffer is required by the native copy, and it is little-endian for
        // AndroidTacticalSnapshot.parse. Passing -1 as the expected generation asks for whatever
        // snapshot native code currently holds.
        ByteBuffer snapshot = ByteBuffer.allocateDirect(
                ANDROID_TACTICAL_SNAPSHOT_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);
        // Only a positive copy result is parsed; parse may still reject the bytes, and that also
        // yields the empty snapshot.
        AndroidTacticalSnapshot parsed = copyAndroidTacticalSnapshot(
                snapshot, -1) > 0
                ? AndroidTacticalSnapshot.parse(snapshot) : null;
        return parsed == null ? AndroidTacticalSnapshot.empty() : parsed;
    }

    /**
     * Everything shown reflects one snapshot taken when the dialog opens; the counts are not
     * refreshed while it stays open.
     */
    private void showTacticalControlsDialog() {
        final AndroidTacticalSnapshot snapshot = readAndroidTacticalSnapshot();
        // Outside a mission the dialog is not built; only the toast appears.
        if (!snapshot.missionActive) {
            Toast.makeText(this, localizedString(R.string.tactical_mobile_open),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A one-element array lets the click lambdas change the current group action; 1 (select)
        // is the starting choice, matching the preselected first mode button.
        final int[] selectedAction = { 1 };
        // Texts built through this wrapped context follow the language preference, while the
        // toasts are shown through the activity itself.
        Context dialogContext = LanguagePreferences.wrap(this);
        ScrollView scroller = new ScrollView(dialogContext);
        LinearLayout root = new LinearLayout(dialogContext);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        root.setPadding(padding, padding, padding, padding);
        scroller.addView(root);

        TextView groupsTitle = new TextView(dialogContext);
        groupsTitle.setText(dialogContext.getString(R.string.tactical_tab_groups)
                + " · 1–10 (keyboard: 1–0)\n"
                + dialogContext.getString(R.string.tactical_groups_hint));
        groupsTitle.setTextColor(Color.WHITE);
        groupsTitle.setTextSize(15.0f);
        root.addView(groupsTitle);

        LinearLayout modes = new LinearLayout(dialogContext);
        modes.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(modes);
        int[] modeText = {
            R.string.tactical_group_select,
            R.string.tactical_group_add,
            R.string.tactical_group_assign,
            R.string.tactical_group_center
        };
        Button[] modeButtons = new Button[modeText.length];
        for (int mode = 0; mode < modeText.length; mode++) {
            // Mode buttons map to actions 1 to 4 in label order: select, add, assign, center.
            final int action = mode + 1;
            Button button = new Button(dialogContext);
            button.setText(dialogContext.getString(modeText[mode]));
            button.setMinHeight(dp(48));
            // Only the assign mode is disabled, and only when there is no assignable selection.
            button.setEnabled(mode != 2 || snapshot.assignableSelectionCount > 0);
            // The loop reads modeButtons, which is filled after this listener is created; by the
            // time a click happens every slot is set.
            button.setOnClickListener(ignored -> {
                selectedAction[0] = action;
                for (int checked = 0; checked < modeButtons.length; checked++) {
                    if (modeButtons[checked] != null) {
                        modeButtons[checked].setSelected(checked + 1 == action);
                    }
                }
            });
            modeButtons[mode] = button;
            modes.addView(button, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        modeButtons[0].setSelected(true);

        // Group buttons fill a 5 by 2 grid.
        GridLayout grid = new GridLayout(dialogContext);
        grid.setColumnCount(5);
        grid.setRowCount(2);
        root.addView(grid);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(localizedString(R.string.tactical_mobile_open))
                .setView(scroller)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Group g goes to column g % 5 and row g / 5, so group index 7 (shown as 8) lands in
        // column 2 of the second row.
        for (int group = 0; group < AndroidTacticalSnapshot.GROUPS; group++) {
            final int groupNumber = group;
            Button button = new Button(dialogContext);
            button.setMinHeight(dp(56));
            // A button shows its one-based number above either the group's unit count or the
            // "empty" label.
            button.setText((group + 1) + "\n"
                    + (snapshot.groupCounts[group] > 0
                            ? snapshot.groupCounts[group]
                            : dialogContext.getString(R.string.tactical_group_empty)));
            button.setContentDescription(dialogContext.getString(
                    R.string.tactical_bookmark_recall, group + 1));
            button.setOnClickListener(ignored -> {
                // Assign needs an assignable selection; the other actions need the group to be
                // occupied. An unusable click does nothing and leaves the dialog open.
                boolean usable = selectedAction[0] == 3
                        ? snapshot.assignableSelectionCount > 0
                        : snapshot.groupOccupied(groupNumber);
                if (!usable) {
                    return;
                }
                // The dialog closes only when native code accepted the command; a rejected command
                // leaves it open with no message.
                if (queueAndroidTacticalCommand(selectedAction[0], groupNumber)) {
                    // The toast text is chosen from the action: 1 selected, 2 added, 3 assigned,
                    // and any other value centered.
                    int message = selectedAction[0] == 1
                            ? R.string.tactical_group_selected
                            : selectedAction[0] == 2
                                    ? R.string.tactical_group_added
                                    : selectedAction[0] == 3
                                            ? R.string.tactical_group_assigned
                                            : R.string.tactical_group_centered;
                    Toast.makeText(this, dialogContext.getString(
                            message, groupNumber + 1), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
            GridLayout.LayoutParams layout =
                    new GridLayout.LayoutParams();
            layout.width = 0;
            layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layout.columnSpec = GridLayout.spec(group % 5, 1.0f);
            layout.rowSpec = GridLayout.spec(group / 5);
            grid.addView(button, layout);
        }

        TextView commandsTitle = new TextView(dialogContext);
        commandsTitle.setText(dialogContext.getString(R.string.tactical_tab_commands));
        commandsTitle.setTextColor(Color.WHITE);
        commandsTitle.setTextSize(15.0f);
        commandsTitle.setPadding(0, dp(12), 0, dp(4));
        root.addView(commandsTitle);

        GridLayout commandGrid = new GridLayout(dialogContext);
        commandGrid.setColumnCount(3);
        root.addView(commandGrid);
        // Native tactical command ids, in the same order as commandText.
        int[] commands = {10, 11, 12, 15, 14, 13, 16, 40, 20, 21, 22, 23};
        int[] commandText = {
            R.string.tactical_stop,
            R.string.tactical_guard,
            R.string.tactical_scatter,
            R.string.tactical_select_view,
            R.string.tactical_previous,
            R.string.tactical_next,
            R.string.tactical_center_selection,
            R.string.tactical_chat_all,
            R.string.tactical_force_move,
            R.string.tactical_force_attack,
            R.string.tactical_guard_area,
            R.string.tactical_toggle_selection
        };
        // Commands fill a three-column grid, so index 7, the chat command, sits in column 1 of the
        // third row.
        for (int command = 0; command < commands.length; command++) {
            final int commandType = commands[command];
            final int label = commandText[command];
            Button button = new Button(dialogContext);
            button.setMinHeight(dp(48));
            button.setText(dialogContext.getString(label));
            // By commandText order, these indices are stop, guard, scatter, center selection,
            // force move, force attack and guard area; they are disabled when nothing assignable
            // is selected.
            boolean requiresSelection = command == 0 || command == 1
                    || command == 2 || command == 6 || command == 8
                    || command == 9 || command == 10;
            button.setEnabled(!requiresSelection
                    || snapshot.assignableSelectionCount > 0);
            button.setOnClickListener(ignored -> {
                if (queueAndroidTacticalCommand(commandType, 0)) {
                    // Command 40 gets its own multiplayer-only message instead of the generic
                    // "queued" text.
                    String feedback = commandType == 40
                            ? dialogContext.getString(R.string.tactical_chat_multiplayer_only)
                            : dialogContext.getString(R.string.tactical_command_queued,
                                    dialogContext.getString(label));
                    Toast.makeText(this, feedback, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
            GridLayout.LayoutParams layout =
                    new GridLayout.LayoutParams();
            layout.width = 0;
            layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layout.columnSpec = GridLayout.spec(command % 3, 1.0f);
            layout.rowSpec = GridLayout.spec(command / 3);
            commandGrid.addView(button, layout);
        }
        dialog.show();
    }

    /**
     * Overlay buttons are added only in flat mode, and only when SDL's layout is a RelativeLayout.
     */
    private void installQuestControls() {
        if (spatialPanel) {
            // The Spatial host toolbar provides these controls.
            setHandPanMode(false, false);
            Log.i(TAG, "Spatial ActivityPanel toolbar owns Quest controls");
            return;
        }
        if (!(mLayout instanceof RelativeLayout)) {
            Log.w(TAG, "SDL layout does not support Quest overlay controls");
            return;
        }
        final RelativeLayout layout = (RelativeLayout) mLayout;

        // The buttons are chained left to right with END_OF, so each one needs an id before the
        // next one's rule refers to it.
        backButton = createOverlayButton(localizedString(R.string.quest_back_label), 92);
        backButton.setId(View.generateViewId());
        backButton.setContentDescription(localizedString(R.string.quest_back_accessibility));
        backButton.setTooltipText(localizedString(R.string.quest_back_accessibility));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SDLInputDiagnostics.logMarker("overlay-back");
                SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_ESCAPE);
                SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_ESCAPE);
            }
        });
        // The back button anchors the row at the bottom start corner; the others follow with 8 dp
        // gaps.
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
            dp(92), dp(48));
        backParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        backParams.setMargins(dp(12), 0, 0, dp(12));
        layout.addView(backButton, backParams);

        panButton = createOverlayButton(localizedString(R.string.quest_pan_label), 80);
        panButton.setId(View.generateViewId());
        panButton.setTooltipText(localizedString(R.string.quest_pan_accessibility));
        panButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setHandPanMode(!handPanMode, true);
            }
        });
        RelativeLayout.LayoutParams panParams = new RelativeLayout.LayoutParams(
            dp(80), dp(48));
        panParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        panParams.addRule(RelativeLayout.END_OF, backButton.getId());
        panParams.setMargins(dp(8), 0, 0, dp(12));
        layout.addView(panButton, panParams);

        diagnosticsButton = createOverlayButton(
                localizedString(R.string.quest_diagnostics_label), 80);
        diagnosticsButton.setId(View.generateViewId());
        diagnosticsButton.setContentDescription(
                localizedString(R.string.quest_diagnostics_accessibility));
        diagnosticsButton.setTooltipText(
                localizedString(R.string.quest_diagnostics_accessibility));
        diagnosticsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showDiagnosticsDialog();
            }
        });
        RelativeLayout.LayoutParams diagnosticsParams =
                new RelativeLayout.LayoutParams(dp(80), dp(48));
        diagnosticsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        diagnosticsParams.addRule(RelativeLayout.END_OF, panButton.getId());
        diagnosticsParams.setMargins(dp(8), 0, 0, dp(12));
        layout.addView(diagnosticsButton, diagnosticsParams);

        savesButton = createOverlayButton(
                localizedString(R.string.quest_saves_label), 88);
        savesButton.setId(View.generateViewId());
        savesButton.setContentDescription(
                localizedString(R.string.quest_saves_accessibility));
        savesButton.setTooltipText(
                localizedString(R.string.quest_saves_accessibility));
        savesButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SDLInputDiagnostics.logMarker("overlay-save-manager");
                startActivity(new Intent(SolreVoActivity.this,
                        SaveTransferActivity.class));
            }
        });
        RelativeLayout.LayoutParams savesParams =
                new RelativeLayout.LayoutParams(dp(88), dp(48));
        savesParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        savesParams.addRule(RelativeLayout.END_OF, diagnosticsButton.getId());
        savesParams.setMargins(dp(8), 0, 0, dp(12));
        layout.addView(savesButton, savesParams);

        tacticalButton = createOverlayButton(
                localizedString(R.string.tactical_mobile_open), 132);
        tacticalButton.setId(View.generateViewId());
        tacticalButton.setContentDescription(
                localizedString(R.string.tactical_mobile_open));
        tacticalButton.setOnClickListener(ignored -> showTacticalControlsDialog());
        RelativeLayout.LayoutParams tacticalParams =
                new RelativeLayout.LayoutParams(dp(132), dp(48));
        tacticalParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tacticalParams.addRule(RelativeLayout.END_OF, savesButton.getId());
        tacticalParams.setMargins(dp(8), 0, 0, dp(12));
        layout.addView(tacticalButton, tacticalParams);

        // Keep the bottom controls clear of the system bottom insets.
        layout.setOnApplyWindowInsetsListener((view, insets) -> {
            updateQuestControlInsets(insets);
            return insets;
        });
        // The post applies the current insets after the layout is attached, since the listener
        // alone waits for the next insets dispatch.
        layout.post(() -> updateQuestControlInsets(layout.getRootWindowInsets()));
        // Starts pan mode off and sets the initial pan and diagnostics button appearance.
        setHandPanMode(false, false);
        updateDiagnosticsAppearance();
    }

    /**
     * Buttons that were never created, as in spatial mode, are skipped, so this is a no-op for a
     * panel.
     */
    public void setQuestControlsVisible(boolean visible) {
        runOnUiThread(() -> {
            int visibility = visible ? View.VISIBLE : View.GONE;
            if (backButton != null) backButton.setVisibility(visibility);
            if (panButton != null) panButton.setVisibility(visibility);
            if (diagnosticsButton != null) {
                diagnosticsButton.setVisibility(visibility);
            }
            if (savesButton != null) {
                savesButton.setVisibility(visibility);
            }
            if (tacticalButton != null) {
                tacticalButton.setVisibility(visibility);
            }
        });
    }

    /**
     * The larger of the system window and stable bottom insets is used. With density 2.0 and a 96
     * px inset, the margin is 24 + 96 = 120 px.
     */
    private void updateQuestControlInsets(WindowInsets insets) {
        int stableBottom = insets == null ? 0
                : Math.max(insets.getSystemWindowInsetBottom(),
                        insets.getStableInsetBottom());
        int bottomMargin = dp(12) + stableBottom;
        updateQuestControlBottomMargin(backButton, bottomMargin);
        updateQuestControlBottomMargin(panButton, bottomMargin);
        updateQuestControlBottomMargin(diagnosticsButton, bottomMargin);
        updateQuestControlBottomMargin(savesButton, bottomMargin);
        updateQuestControlBottomMargin(tacticalButton, bottomMargin);
    }

    /**
     * Layout params are reassigned only on a real change, so repeated inset dispatches do not
     * trigger relayouts; the top margin is forced to 0 with the bottom margin.
     */
    private void updateQuestControlBottomMargin(View control, int bottomMargin) {
        if (control == null
                || !(control.getLayoutParams()
                        instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) control.getLayoutParams();
        if (params.bottomMargin != bottomMargin || params.topMargin != 0) {
            params.topMargin = 0;
            params.bottomMargin = bottomMargin;
            control.setLayoutParams(params);
        }
    }

    /**
     * Buttons never take focus, and with the state-list animator removed their elevation does not
     * animate when pressed.
     */
    private Button createOverlayButton(String label, int minWidthDp) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        button.setMinWidth(dp(minWidthDp));
        button.setMinHeight(dp(48));
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setElevation(dp(4));
        button.setStateListAnimator(null);
        button.setFocusable(false);
        button.setBackground(overlayBackground(false));
        return button;
    }

    /**
     * The field is set first and rolled back if native code rejects the call, so the button never
     * shows pan as on without native support.
     */
    private void setHandPanMode(boolean enabled, boolean announce) {
        handPanMode = enabled;
        try {
            nativeSetHandPanMode(enabled);
        } catch (UnsatisfiedLinkError error) {
            handPanMode = false;
            Log.w(TAG, "Native pan bridge is unavailable", error);
        }
        // The native call happens even in spatial mode, where there is no pan button to restyle.
        if (panButton == null) {
            return;
        }
        panButton.setText(handPanMode
                ? localizedString(R.string.quest_pan_label_active)
                : localizedString(R.string.quest_pan_label));
        panButton.setBackground(overlayBackground(handPanMode));
        panButton.setAlpha(handPanMode ? 1.00f : 0.82f);
        panButton.setSelected(handPanMode);
        panButton.setContentDescription(localizedString(
                handPanMode
                        ? R.string.quest_pan_accessibility_on
                        : R.string.quest_pan_accessibility_off));
        if (announce) {
            SDLInputDiagnostics.logMarker(
                    "pan-mode=" + (handPanMode ? "on" : "off"));
            panButton.announceForAccessibility(localizedString(
                    handPanMode ? R.string.quest_pan_on : R.string.quest_pan_off));
        }
    }

    /**
     * Re-reads every label through localizedString; the pan and diagnostics buttons are refreshed
     * through their own styling methods, which also choose state-dependent text.
     */
    private void updateQuestControlLanguage() {
        if (backButton != null) {
            backButton.setText(localizedString(R.string.quest_back_label));
            backButton.setContentDescription(
                    localizedString(R.string.quest_back_accessibility));
            backButton.setTooltipText(
                    localizedString(R.string.quest_back_accessibility));
        }
        if (panButton != null) {
            panButton.setTooltipText(
                    localizedString(R.string.quest_pan_accessibility));
            // This resends the current pan state to native code as a side effect of refreshing the
            // label.
            setHandPanMode(handPanMode, false);
        }
        if (diagnosticsButton != null) {
            diagnosticsButton.setTooltipText(
                    localizedString(R.string.quest_diagnostics_accessibility));
            updateDiagnosticsAppearance();
        }
        if (savesButton != null) {
            savesButton.setText(localizedString(R.string.quest_saves_label));
            savesButton.setContentDescription(
                    localizedString(R.string.quest_saves_accessibility));
            savesButton.setTooltipText(
                    localizedString(R.string.quest_saves_accessibility));
        }
        if (tacticalButton != null) {
            tacticalButton.setText(localizedString(R.string.tactical_mobile_open));
            tacticalButton.setContentDescription(
                    localizedString(R.string.tactical_mobile_open));
        }
    }

    /**
     * The current state is captured when the dialog opens; the positive button switches to the
     * opposite of that state.
     */
    private void showDiagnosticsDialog() {
        boolean active = SDLInputDiagnostics.isEnabled();
        CheckBox vehicleTracing = new CheckBox(this);
        vehicleTracing.setText(localizedString(R.string.diagnostics_vehicle_trace));
        vehicleTracing.setChecked(SDLInputDiagnostics.isVehicleTracing());
        vehicleTracing.setOnCheckedChangeListener((button, checked) ->
                SDLInputDiagnostics.setVehicleTracing(checked));
        new AlertDialog.Builder(this)
            .setTitle(localizedString(R.string.quest_diagnostics_title))
            .setView(vehicleTracing)
            .setMessage(localizedString(active
                    ? R.string.quest_diagnostics_status_on
                    : R.string.quest_diagnostics_status_off))
            .setPositiveButton(localizedString(active
                    ? R.string.quest_diagnostics_stop
                    : R.string.quest_diagnostics_start),
                    (dialog, which) -> {
                // Toggles based on the captured state, not a fresh read, then restyles the overlay
                // button.
                SDLInputDiagnostics.setEnabled(this, !active);
                updateDiagnosticsAppearance();
                Toast.makeText(this, localizedString(active
                        ? R.string.quest_diagnostics_disabled
                        : R.string.quest_diagnostics_enabled),
                        Toast.LENGTH_SHORT).show();
            })
            .setNeutralButton(localizedString(R.string.quest_diagnostics_export),
                    (dialog, which) -> beginDiagnosticsExport())
            .setNegativeButton(localizedString(R.string.quest_diagnostics_close), null)
            .show();
    }

    /**
     * Text, background, alpha, selection and description all follow the same enabled flag, so they
     * cannot disagree.
     */
    private void updateDiagnosticsAppearance() {
        if (diagnosticsButton == null) {
            return;
        }
        boolean active = SDLInputDiagnostics.isEnabled();
        diagnosticsButton.setText(localizedString(active
                ? R.string.quest_diagnostics_label_active
                : R.string.quest_diagnostics_label));
        diagnosticsButton.setBackground(overlayBackground(active));
        diagnosticsButton.setAlpha(active ? 1.00f : 0.82f);
        diagnosticsButton.setSelected(active);
        diagnosticsButton.setContentDescription(
                localizedString(active
                        ? R.string.quest_diagnostics_accessibility_on
                        : R.string.quest_diagnostics_accessibility_off));
    }

    /**
     * Nothing is offered for export when no log exists; otherwise the system document picker opens
     * with a suggested file name.
     */
    private void beginDiagnosticsExport() {
        if (!SDLInputDiagnostics.hasLog()) {
            Toast.makeText(this, localizedString(R.string.quest_diagnostics_no_log),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
        String stamp = new SimpleDateFormat(
                "yyyyMMdd-HHmmss", Locale.US).format(new Date());
        Intent export = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        export.addCategory(Intent.CATEGORY_OPENABLE);
        export.setType("text/plain");
        export.putExtra(Intent.EXTRA_TITLE, "td-input-" + stamp + ".txt");
        try {
            startActivityForResult(export, REQUEST_EXPORT_INPUT_DIAGNOSTICS);
        } catch (RuntimeException exception) {
            Log.e(TAG, "Unable to open diagnostics export picker", exception);
            Toast.makeText(this, localizedString(R.string.quest_diagnostics_export_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same startup guards as the other callbacks apply; results for a failed or duplicate
     * activity are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (duplicateRejected || startupFailedBeforeSuper
                || startupFailedAfterSuper
                || engineLease == null || !sdlSuperOnCreateEntered) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_EXPORT_INPUT_DIAGNOSTICS
                || resultCode != Activity.RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        final Uri destination = data.getData();
        SDLInputDiagnostics.logMarker("export-requested");
        // The copy runs on its own thread; future.get blocks that thread, not the UI thread.
        new Thread(() -> {
            boolean success = false;
            // Mode "wt" opens the chosen document for writing and truncates any earlier content.
            try (OutputStream output = getContentResolver().openOutputStream(
                    destination, "wt")) {
                if (output != null) {
                    Future<Boolean> future = SDLInputDiagnostics.copyLogTo(output);
                    // Success is whatever the diagnostics copy reports; any exception, including
                    // one from get, leaves it false and is logged.
                    success = future.get();
                }
            } catch (Exception exception) {
                Log.e(TAG, "Unable to export diagnostics", exception);
            }
            final boolean exported = success;
            // The toast is posted back to the UI thread once the copy has finished or failed.
            runOnUiThread(() -> Toast.makeText(this, localizedString(exported
                    ? R.string.quest_diagnostics_exported
                    : R.string.quest_diagnostics_export_error),
                    Toast.LENGTH_LONG).show());
        }, "TDInputExport").start();
    }

    /**
     * The application context is re-wrapped on every call instead of caching a context.
     */
    private String localizedString(int resourceId) {
        return LanguagePreferences.wrap(getApplicationContext()).getString(resourceId);
    }

    /**
     * Active controls get a filled green style, and inactive ones a translucent dark fill with a
     * light stroke.
     */
    private GradientDrawable overlayBackground(boolean active) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dp(8));
        background.setColor(active ? Color.rgb(26, 112, 56)
                : Color.argb(220, 28, 31, 34));
        background.setStroke(dp(1), active ? Color.rgb(126, 232, 151)
                : Color.rgb(190, 196, 202));
        return background;
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(12) = round(33.0) = 33.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The preference is stored whenever any context exists; the button labels are refreshed only
     * when that context is this activity.
     */
    public static void persistLanguagePreferenceFromNative(int preference) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        LanguagePreferences.set(context, preference);
        if (context instanceof SolreVoActivity) {
            SolreVoActivity activity = (SolreVoActivity) context;
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    activity.updateQuestControlLanguage();
                }
            });
        }
    }

    /**
     * These JNI entry points are all static; every Java caller above catches UnsatisfiedLinkError.
     */
    private static native void nativeSetHandPanMode(boolean enabled);
    private static native void nativeConfigureLanguage(int languagePreference,
            String systemLanguageTag);
    private static native void nativeSetQuestSpatialRadarEnabled(boolean enabled);
    private static native void nativeSetQuestSpatialSidebarEnabled(boolean enabled);
    private static native void nativeSetQuestSpatialSidebarFocus(boolean focused);
    private static native void nativeQueueQuestSpatialRadarCenter(int mapX, int mapY);
    private static native void nativeQueueQuestSpatialRadarAction(int mapX, int mapY);
    private static native void nativeQueueQuestSpatialRadarDisplayMode(int mode);
    private static native void nativeRequestQuestCenterBase();
    private static native int nativeGetAndroidTacticalSnapshotSize();
    private static native int nativeGetAndroidTacticalSnapshotVersion();
    private static native long nativeCopyAndroidTacticalSnapshot(
            ByteBuffer destination, long expectedGeneration);
    private static native boolean nativeQueueAndroidTacticalCommand(
            int type, int argument);
    private static native void nativeClearAndroidTacticalControls();
    private static native void nativeOnMultiplayerChoice(int selection);
    private static native void nativeNetworkResumed();
    private static native void nativeClearQuestSelectionSnapshot();
    private static native void nativeClearQuestSpatialRadar();
    private static native void nativeClearQuestSpatialSidebar();
    private static native void nativeClearQuestSpatialSidebarHint();
    private static native int nativeConsumeQuestSpatialRadarFeedback();
    private static native long nativeCopyQuestSelectionSnapshot(
            ByteBuffer destination, long expectedGeneration);
    private static native long nativeCopyQuestSpatialRadarFrame(
            ByteBuffer destination, int destinationStride, long expectedGeneration);
    private static native long nativeCopyQuestSpatialSidebarFrame(
            ByteBuffer destination, int destinationStride, long expectedGeneration);
    private static native long nativeCopyQuestSpatialSidebarHint(
            ByteBuffer destination, long expectedGeneration);
    private static native long nativeGetQuestSelectionGeneration();
    private static native int nativeGetQuestSelectionSnapshotSize();
    private static native int nativeGetQuestSelectionSnapshotVersion();
    private static native int nativeGetQuestSpatialFaction();
    private static native int nativeGetQuestSpatialPlayerColor();
    private static native int nativeGetQuestSpatialPresentationState();
    private static native int nativeGetQuestSpatialRadarDisplayMode();
    private static native long nativeGetQuestSpatialRadarGeneration();
    private static native int nativeGetQuestSpatialRadarHeight();
    private static native int nativeGetQuestSpatialRadarWidth();
    private static native long nativeGetQuestSpatialSidebarGeneration();
    private static native int nativeGetQuestSpatialSidebarHeight();
    private static native int nativeGetQuestSpatialSidebarHintSize();
    private static native int nativeGetQuestSpatialSidebarWidth();
    private static native boolean nativeIsQuestSpatialRadarFrameReady();
    private static native boolean nativeIsQuestSpatialRadarScoreAvailable();
    private static native boolean nativeIsSpatialMissionActive();
    private static native boolean nativeIsSpatialRadarReady();
    private static native boolean nativeIsSpatialSidebarReady();
    private static native void nativeQueueQuestSpatialSidebarPointer(
            int x, int y, int phase);
    private static native void nativeQueueQuestSpatialSidebarScroll(
            int x, int y, float dx, float dy);

}
