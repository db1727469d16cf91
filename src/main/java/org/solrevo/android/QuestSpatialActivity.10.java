/*
 * Builds and manages the floating panels of a spatial game session on the Android spatial toolkit:
 * a support panel for instructions and settings, a sidebar, and a selection-info panel, each
 * attached to the main game panel entity. The support panel and the sidebar are never kept alive
 * together. Opening the support panel saves the sidebar's pose and destroys its entity, and
 * closing it rebuilds the sidebar if it is enabled. The selection-info panel is shown only while a
 * chain of mission, panel and lifecycle flags all hold, and any failed check hides it. The
 * settings view is rebuilt from scratch on the UI thread every time its state changes.
 */
package org.solrevo.android;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import com.meta.spatial.core.Entity;
import com.meta.spatial.core.Pose;
import com.meta.spatial.core.Quaternion;
import com.meta.spatial.core.Vector3;
import com.meta.spatial.runtime.PanelSceneObject;
import com.meta.spatial.toolkit.AppSystemActivity;
import com.meta.spatial.toolkit.EntityExtensionsKt;
import com.meta.spatial.toolkit.Transform;
import com.meta.spatial.toolkit.TransformParent;

import java.nio.ByteBuffer;

public final class QuestSpatialActivity extends AppSystemActivity {
  private boolean fallbackStarted;

  private boolean spatialGameStarted;

  private Entity gamePanelEntity;

  private Entity selectionInfoPanelEntity;

  private Entity sidebarPanelEntity;

  private Entity supportPanelEntity;

  private LinearLayout supportPanelView;

  private PanelSceneObject supportPanelSceneObject;

  private QuestSpatialSidebarView sidebarPanelView;

  private QuestSpatialSelectionInfoView selectionInfoPanelView;

  private PanelSceneObject selectionInfoPanelSceneObject;

  private QuestSpatialSelectionInfoSnapshot selectionInfoSnapshot;

  private PanelSceneObject sidebarPanelSceneObject;

  private volatile boolean spatialPanelGrabActive;

  private boolean supportPanelOpen;

  private boolean supportPanelInstructions;

  private boolean sidebarEnabled;

  private boolean groupMovementEnabled;

  private boolean selectionInfoEnabled;

  private int toolbarMode = 0;

  private int hapticsMode = 1;

  private boolean selectionInfoPresentationReady;

  private long lastSidebarPoseSaveMillis;

  private boolean factionLogoEnabled;

  private ByteBuffer tacticalSnapshotBuffer;

  private long tacticalSnapshotGeneration;

  private WorkspaceState workspaceUndo;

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
        supportPanelEntity = EntityExtensionsKt.createPanelEntity(Entity.Companion, R.id.quest_spatial_support_panel, new Transform(new Pose(new Vector3(-1.34F, 0.0F, -0.08F), new Quaternion(0.0F, -12.0F, 0.0F))), new TransformParent(gamePanelEntity));
        Log.i("QuestSpatial", "Q3 support panel entity created mode=" + (instructions ? "instructions" : "settings"));
      } catch (Throwable error) {
        // If creation fails, the open flag is rolled back so other code does not treat the panel
        // as open.
        supportPanelOpen = false;
        Log.w("QuestSpatial", "Unable to create Q3 support panel", error);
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
        Log.w("QuestSpatial", "Q7 sidebar entity could not be suspended for Q3", error);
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
    root.setMinimumWidth(dp(context, 688));
    root.setMinimumHeight(dp(context, 720));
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
    Log.i("QuestSpatial", "Q3 support surface geometry view=" + root.getWidth() + "x" + root.getHeight() + " expected=688x720dp physical=" + 0.86F + "x" + 0.9F + "m surfaceValid=" + surfaceValid);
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
      // The listener is attached before this initial check, so this call fires it once on every
      // render. That re-saves and re-announces the current mode.
      if (toolbarMode == 1) {
        always.setChecked(true);
      } else if (toolbarMode == 2) {
        hidden.setChecked(true);
      } else {
        auto.setChecked(true);
      }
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
      // This mirrors the mapping above: 0 checks off, 2 checks normal, and every other value
      // checks subtle.
      if (hapticsMode == 0) {
        hapticsOff.setChecked(true);
      } else if (hapticsMode == 2) {
        hapticsNormal.setChecked(true);
      } else {
        hapticsSubtle.setChecked(true);
      }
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
}
