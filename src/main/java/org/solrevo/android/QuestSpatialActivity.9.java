/*
 * Builds a floating spatial toolbar and manages optional radar, sidebar and selection-info panels
 * that sit beside a game panel. Toolbar buttons forward to static SolreVoActivity calls, and
 * the toolbar's inner button cluster auto-hides through a delayed runnable posted on the window's
 * decor view. Each auxiliary panel follows the same path: set the flag, persist the preference,
 * sync the native request flag, create the panel entity, and start a snapshot. The snapshot's
 * ready callback then decides whether to reveal the panel, and disabling or a thrown error clears,
 * stops and destroys it again. Shared flags such as spatialGameStarted, fallbackStarted and the
 * game panel fields gate every step. The tactical console instead polls a 64-byte little-endian
 * buffer and accepts a frame only when its generation changes.
 */
package org.solrevo.android;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import com.meta.spatial.core.Entity;
import com.meta.spatial.runtime.PanelSceneObject;
import com.meta.spatial.toolkit.AppSystemActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The panel, view and snapshot fields below are assigned by creation methods and set back to null
 * on teardown, so every use checks them for null first.
 */
public final class QuestSpatialActivity extends AppSystemActivity {
  /**
   * Read by the settings button to choose between finishing arrangement mode and opening the
   * support panel; volatile makes a write from one thread visible to reads on another.
   */
  private volatile boolean arrangementMode;
  private Entity gamePanelEntity;
  private PanelSceneObject gamePanelSceneObject;

  /**
   * Queried for isCinematic when deciding whether the toolbar panel itself is visible.
   */
  private final QuestSpatialPresentationController presentationController =
      new QuestSpatialPresentationController();
  private LinearLayout toolbarPanelView;
  private LinearLayout toolbarCoreView;
  private LinearLayout supportPanelView;
  private LinearLayout launcherPanelView;
  private PanelSceneObject toolbarPanelSceneObject;
  private Button toolbarBackButton;
  private Button toolbarResetButton;
  private Button toolbarBaseButton;
  private Button toolbarPanButton;
  private Button toolbarSavesButton;
  private Button toolbarFlatButton;
  private Button toolbarSettingsButton;
  // 0 = auto-hide, 1 = always shown, 2 = hidden
  private int toolbarMode = 0;
  /**
   * Caches the last pan state so a language refresh can redraw the pan label in the matching
   * active or inactive form.
   */
  private boolean toolbarPanEnabled;
  /**
   * While true, the auto-hide runnable leaves the toolbar shown and no sidebar snapshot is
   * started.
   */
  private boolean supportPanelOpen;
  private boolean spatialGameStarted;
  private boolean lastMissionPresentationActive;
  /**
   * Once set, it blocks the native radar and sidebar requests, radar presentation, sidebar
   * presentation and toolbar visibility through the policy call.
   */
  private boolean fallbackStarted;

  private boolean radarEnabled;
  /**
   * Set only after a snapshot callback reports a frame and mission readiness;
   * clearRadarPresentation resets it together with radarPresentationReady.
   */
  private boolean radarFrameReady;
  private boolean radarPresentationReady;
  private Entity radarPanelEntity;
  private PanelSceneObject radarPanelSceneObject;
  private QuestSpatialRadarView radarPanelView;
  private QuestSpatialRadarSnapshot radarSnapshot;

  private boolean sidebarEnabled;
  private boolean sidebarPresentationReady;
  private Entity sidebarPanelEntity;
  private PanelSceneObject sidebarPanelSceneObject;
  private QuestSpatialSidebarView sidebarPanelView;
  private QuestSpatialSidebarSnapshot sidebarSnapshot;

  private boolean selectionInfoEnabled;
  private Entity selectionInfoPanelEntity;
  private PanelSceneObject selectionInfoPanelSceneObject;
  private QuestSpatialSelectionInfoView selectionInfoPanelView;
  private QuestSpatialSelectionInfoSnapshot selectionInfoSnapshot;

  /**
   * Direct buffer allocated lazily and dropped whenever the tactical console is gated off; the
   * generation is 0 when no frame has been accepted and is passed back on each native copy call.
   */
  private ByteBuffer tacticalSnapshotBuffer;
  private long tacticalSnapshotGeneration;

  /**
   * Checks mode and supportPanelOpen again when it runs, because either may have changed during
   * the delay after it was posted.
   */
  private final Runnable toolbarHideRunnable = new Runnable() {
    @Override public void run() {
      if (toolbarMode == 0 && !supportPanelOpen) {
        hideToolbarCore();
      }
    }
  };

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
        clearRadarPresentation();
        stopRadarSnapshot();
        Log.w("QuestSpatial", "Unable to enable Q4 radar panel", error);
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
    Log.i("QuestSpatial", "Q4 radar snapshot bound to native isolated frame bridge");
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
        clearSidebarPresentation();
        stopSidebarSnapshot(true);
        Log.w("QuestSpatial", "Unable to enable Q7 production sidebar", error);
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
          Log.w("QuestSpatial", "Unable to enable Q9 information console", error);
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
          Log.w("QuestSpatial", "Q9 information console entity could not be removed", error);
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
    Log.i("QuestSpatial", "Q7 production sidebar snapshot bound to native frame bridge");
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
    Log.i("QuestSpatial", "Q9 selected-object snapshot bound to native presentation bridge");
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

}
