/*
 * Keeps four panel entities (table, radar, sidebar and selection info) arranged in a spatial scene
 * while arrangement mode is on. Each call to updateWorkspaceArrangement reads the panel poses and
 * grab states, resizes the selected panel from queued stick input, and either drags the other
 * panels along with a moved panel (group movement) or previews and snaps released panels to
 * anchors relative to the table. At the end it stores the poses and grab flags, which the next
 * call needs as its baseline. Stick samples are collected by queueHeldWindowAdjustment under
 * windowAdjustmentLock and drained once per update, so the queueing and the update can run on
 * different threads. Arrangement mode turns the grab, resize and handle components on or off, and
 * the handle colours show selection, dock preview and mode.
 */
package org.solrevo.android;

import android.os.SystemClock;
import android.util.Log;

import com.meta.spatial.core.ComponentBase;
import com.meta.spatial.core.Entity;
import com.meta.spatial.core.Vector4;
import com.meta.spatial.isdk.IsdkGrabbable;
import com.meta.spatial.isdk.IsdkPanelGrabHandle;
import com.meta.spatial.isdk.IsdkPanelHandleHaptics;
import com.meta.spatial.isdk.IsdkPanelResize;
import com.meta.spatial.toolkit.AppSystemActivity;
import com.meta.spatial.toolkit.Controller;
import kotlin.jvm.internal.Reflection;

public final class QuestSpatialActivity extends AppSystemActivity {
  /**
   * Four handle colours chosen by updateArrangementHandleColor; HIDDEN is used for every handle
   * whenever arrangement mode is off.
   */
  private static final Vector4 ARRANGE_HANDLE_IDLE =
      new Vector4(0.0f, 0.58f, 0.70f, 0.38f);
  private static final Vector4 ARRANGE_HANDLE_ACTIVE =
      new Vector4(0.0f, 0.82f, 0.96f, 0.98f);
  private static final Vector4 ARRANGE_HANDLE_DOCK_PREVIEW =
      new Vector4(0.20f, 0.95f, 0.55f, 1.0f);
  private static final Vector4 ARRANGE_HANDLE_HIDDEN =
      new Vector4(0.0f, 0.0f, 0.0f, 0.0f);

  /**
   * Input entity that receives tactical UI haptics; it is used only if it carries a Controller
   * component.
   */
  private Entity activeControllerSource;

  // 0 = off, 1 = tactical feedback.
  private int hapticsMode = 1;
  /**
   * Input entity that receives dock-snap haptics. It is cleared when any grab is released, after
   * playDockSnapHaptic has already run in that same update, so the snap feedback still reaches the
   * releasing input.
   */
  private Entity arrangementInputSource;
  private volatile boolean arrangementMode = false;
  private volatile boolean spatialPanelGrabActive = false;
  /**
   * True while any of the four panels is grabbed; it is recomputed on every arrangement update and
   * shown in the window-stick log.
   */
  private volatile boolean arrangementWindowGrabbed = false;
  // Arrangement targets: 0 = none, 1 = table, 2 = radar, 3 = sidebar, 4 = selection info.
  private volatile int selectedArrangementTarget = 0;
  /**
   * Uses the same numbering as selectedArrangementTarget, with 0 meaning no preview; only 2, 3 or
   * 4 are ever set because the table has no dock anchor.
   */
  private volatile int dockPreviewTarget = 0;
  /**
   * When true, moving one panel drags the other three with it, and dock preview and snapping are
   * turned off.
   */
  private boolean groupMovementEnabled = false;

  /**
   * Guards the pending stick sums and the duplicate-sample fields below, which are shared by
   * queueHeldWindowAdjustment, drainHeldWindowAdjustment and clearHeldWindowAdjustment.
   */
  private final Object windowAdjustmentLock = new Object();
  /**
   * Horizontal and vertical stick input summed since the last drain, each kept within [-1, 1];
   * they become index 0 and index 1 of the drained array.
   */
  private float pendingWindowScaleInput = 0f;
  private float pendingWindowDepthInput = 0f;
  /**
   * Time and values of the last accepted sample, used to drop a repeated sample.
   */
  private long lastWindowAdjustmentSampleNanos = 0L;
  private float lastWindowAdjustmentHorizontal = 0f;
  private float lastWindowAdjustmentVertical = 0f;
  /**
   * Uptime of the last window-stick log line, used to limit logging to one line per 500 ms.
   */
  private long lastWindowAdjustmentLogMillis = 0L;

  private Entity gamePanelEntity;
  private Entity radarPanelEntity;
  private Entity sidebarPanelEntity;
  private Entity selectionInfoPanelEntity;

  /**
   * Grab state from the previous update. Comparing it with the current state finds release edges,
   * and it lets a panel still lead group movement in the update where it is released.
   */
  private boolean tableWasGrabbed;
  private boolean radarWasGrabbed;
  private boolean sidebarWasGrabbed;
  private boolean selectionInfoWasGrabbed;

  /**
   * Set only when a panel is released with group movement off: true if it snapped to an anchor,
   * false if it did not.
   */
  private boolean sidebarDocked;
  private boolean radarDocked;
  private boolean selectionInfoDocked;

  /**
   * Latest known pose of each panel. All four are rewritten at the end of every full update, and
   * each is also passed as the second argument to readEntityPose.
   */
  private QuestSpatialPreferences.PoseState tablePose;
  private QuestSpatialPreferences.PoseState radarPose;
  private QuestSpatialPreferences.PoseState sidebarPose;
  private QuestSpatialPreferences.PoseState selectionInfoPose;

  /**
   * Poses as they stood at the end of the previous update. They are the baseline for detecting
   * movement, and the "before" pose that followTable uses to move the other panels.
   */
  private QuestSpatialPreferences.PoseState lastObservedTablePose;
  private QuestSpatialPreferences.PoseState lastObservedRadarPose;
  private QuestSpatialPreferences.PoseState lastObservedSidebarPose;
  private QuestSpatialPreferences.PoseState lastObservedSelectionInfoPose;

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
      setSelectedArrangementTarget(1);
    } else if (radarIsGrabbed) {
      setSelectedArrangementTarget(2);
    } else if (sidebarIsGrabbed) {
      setSelectedArrangementTarget(3);
    } else if (selectionInfoIsGrabbed) {
      setSelectedArrangementTarget(4);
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
      if (selectedArrangementTarget == 1) {
        currentTablePose = QuestSpatialWorkspace.adjustHeldWindow(
            currentTablePose, heldWindowAdjustment[0], heldWindowAdjustment[1]);
        tablePose = currentTablePose;
        applyPoseToMovableEntity(gamePanelEntity, currentTablePose);
        // A panel adjusted by the stick this update may lead group movement even when no one is
        // grabbing it.
        tableScaledThisFrame = true;
      } else if (selectedArrangementTarget == 2
          && radarPanelEntity != null) {
        currentRadarPose = QuestSpatialWorkspace.adjustHeldWindow(
            currentRadarPose, heldWindowAdjustment[0], heldWindowAdjustment[1]);
        radarPose = currentRadarPose;
        applyPoseToMovableEntity(radarPanelEntity, currentRadarPose);
        radarScaledThisFrame = true;
      } else if (selectedArrangementTarget == 3
          && sidebarPanelEntity != null) {
        currentSidebarPose = QuestSpatialWorkspace.adjustHeldWindow(
            currentSidebarPose, heldWindowAdjustment[0], heldWindowAdjustment[1]);
        sidebarPose = currentSidebarPose;
        applyPoseToMovableEntity(sidebarPanelEntity, currentSidebarPose);
        sidebarScaledThisFrame = true;
      } else if (selectedArrangementTarget == 4
          && selectionInfoPanelEntity != null) {
        currentSelectionInfoPose = QuestSpatialWorkspace.adjustHeldWindow(
            currentSelectionInfoPose,
            heldWindowAdjustment[0],
            heldWindowAdjustment[1]);
        selectionInfoPose = currentSelectionInfoPose;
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
    int currentDockPreview = 0;
    if (!groupMovementEnabled) {
      if (radarIsGrabbed
          && nearestDockAnchor(2,
              currentTablePose, currentRadarPose) != null) {
        currentDockPreview = 2;
      } else if (sidebarIsGrabbed
          && nearestDockAnchor(3,
              currentTablePose, currentSidebarPose) != null) {
        currentDockPreview = 3;
      } else if (selectionInfoIsGrabbed
          && nearestDockAnchor(4,
              currentTablePose, currentSelectionInfoPose) != null) {
        currentDockPreview = 4;
      }
    }
    setDockPreviewTarget(currentDockPreview);

    // Snapping happens only on the release edge (grabbed last update, not now). The panel's docked
    // flag is updated either way, and a found anchor replaces the pose and is applied to the
    // entity.
    boolean panelSnappedThisFrame = false;
    if (!groupMovementEnabled && radarWasGrabbed && !radarIsGrabbed) {
      QuestSpatialPreferences.PoseState snapped =
          nearestDockAnchor(2, currentTablePose, currentRadarPose);
      radarDocked = snapped != null;
      if (snapped != null) {
        currentRadarPose = snapped;
        applyPoseToMovableEntity(radarPanelEntity, currentRadarPose);
        panelSnappedThisFrame = true;
      }
    }
    if (!groupMovementEnabled && sidebarWasGrabbed && !sidebarIsGrabbed) {
      QuestSpatialPreferences.PoseState snapped =
          nearestDockAnchor(3, currentTablePose, currentSidebarPose);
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
              4, currentTablePose, currentSelectionInfoPose);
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

    // Stores the adjusted, followed and snapped poses both as the current poses and as the
    // baselines below, so the next update does not see these changes as user movement.
    tablePose = currentTablePose;
    radarPose = currentRadarPose;
    sidebarPose = currentSidebarPose;
    selectionInfoPose = currentSelectionInfoPose;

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
    if (target == 2) {
      dockDropHeight = 0.05000007f;
    } else if (target == 3) {
      dockDropHeight = 0.0f;
    } else if (target == 4) {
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
    if (selectedArrangementTarget == 0) {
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
        "Q8 window-stick "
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
    if (selectedArrangementTarget == 0) {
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
    updateArrangementHandleColor(gamePanelEntity, 1);
    updateArrangementHandleColor(radarPanelEntity, 2);
    updateArrangementHandleColor(sidebarPanelEntity, 3);
    updateArrangementHandleColor(selectionInfoPanelEntity, 4);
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
        || (groupMovementEnabled && selectedArrangementTarget != 0)) {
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
}
