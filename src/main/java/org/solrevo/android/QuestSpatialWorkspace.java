/*
 * Computes poses for a floating panel relative to a tracked table: carrying the panel along when
 * the table moves, placing left and right dock points beside the table, snapping to the nearer
 * dock within 20 cm, and nudging depth and scale from thumbstick input. The helpers are static,
 * build a new PoseState and pass it through sanitized() rather than changing their inputs.
 * followTable takes the previous and current table pose and applies the change between them to the
 * panel, while nearestAnchor combines dockAnchor with shouldSnap.
 */
package org.solrevo.android;

import com.meta.spatial.core.Quaternion;
import com.meta.spatial.core.Vector3;

/** Spatial-panel positioning and dock-snap helpers. */
final class QuestSpatialWorkspace {
  /**
   * Stick magnitudes at or below this are ignored, and the rest is rescaled so full deflection
   * still gives 1.
   */
  private static final float STICK_DEAD_ZONE = 0.04f;
  /**
   * Meters of radial movement per call at full depth deflection; scale likewise changes by 0.006
   * per call at full deflection.
   */
  private static final float STICK_DEPTH_STEP_METERS = 0.012f;
  private static final float STICK_SCALE_STEP = 0.006f;

  /**
   * Snap radius, compared as a squared distance of 0.04 to avoid a square root.
   */
  static final float SNAP_DISTANCE_METERS = 0.20f;
  /**
   * Sideways distance of each dock anchor from the table origin, along the table's own x axis.
   */
  static final float DOCK_OFFSET_X = 0.96f;

  private QuestSpatialWorkspace() {}

  static QuestSpatialPreferences.PoseState followTable(
      QuestSpatialPreferences.PoseState previousTable,
      QuestSpatialPreferences.PoseState currentTable,
      QuestSpatialPreferences.PoseState panel) {
    // Any missing pose leaves the panel as is, returning the same object.
    if (previousTable == null || currentTable == null || panel == null) {
      return panel;
    }
    // Rotation that turns the previous table orientation into the current one.
    Quaternion deltaRotation =
        currentTable
            .rotation
            .times(previousTable.rotation.inverse())
            .normalize();
    Vector3 previousOrigin = new Vector3(previousTable.x, previousTable.y, previousTable.z);
    Vector3 currentOrigin = new Vector3(currentTable.x, currentTable.y, currentTable.z);
    Vector3 panelPosition = new Vector3(panel.x, panel.y, panel.z);
    // Rigid transform: the panel's offset from the old origin is rotated by the delta and
    // reattached at the new origin, so with no rotation and the table moved 0.1 m in x, the panel
    // also moves 0.1 m in x.
    Vector3 moved = currentOrigin.plus(deltaRotation.times(panelPosition.minus(previousOrigin)));
    // The orientation gets the same delta so the panel keeps its facing relative to the table, and
    // scale is left unchanged.
    return new QuestSpatialPreferences.PoseState(
            moved.getX(),
            moved.getY(),
            moved.getZ(),
            deltaRotation.times(panel.rotation).normalize(),
            panel.scale)
        .sanitized();
  }

  static QuestSpatialPreferences.PoseState dockAnchor(
      QuestSpatialPreferences.PoseState table,
      boolean rightSide,
      float panelScale) {
    // Overload with no vertical offset.
    return dockAnchor(table, rightSide, panelScale, 0f);
  }

  static QuestSpatialPreferences.PoseState dockAnchor(
      QuestSpatialPreferences.PoseState table,
      boolean rightSide,
      float panelScale,
      float panelYOffset) {
    float side = rightSide ? 1f : -1f;
    // Offset in table-local space, ±0.96 m sideways plus the vertical offset, then rotated into
    // world space.
    Vector3 local = new Vector3(side * DOCK_OFFSET_X, panelYOffset, 0f);
    Vector3 origin = new Vector3(table.x, table.y, table.z);
    Vector3 world = origin.plus(table.rotation.times(local));
    // Facing combines the table rotation with a side-dependent rotation from the preferences
    // helper, which also receives the table's z.
    Quaternion facing =
        table
            .rotation
            .times(QuestSpatialPreferences.playerFacingRotation(side, table.z))
            .normalize();
    return new QuestSpatialPreferences.PoseState(
            world.getX(),
            world.getY(),
            world.getZ(),
            facing,
            panelScale)
        .sanitized();
  }

  static boolean shouldSnap(
      QuestSpatialPreferences.PoseState panel, QuestSpatialPreferences.PoseState anchor) {
    // Null poses never snap.
    if (panel == null || anchor == null) return false;
    float dx = panel.x - anchor.x;
    float dy = panel.y - anchor.y;
    float dz = panel.z - anchor.z;
    return dx * dx + dy * dy + dz * dz
        <= SNAP_DISTANCE_METERS * SNAP_DISTANCE_METERS;
  }

  static QuestSpatialPreferences.PoseState nearestAnchor(
      QuestSpatialPreferences.PoseState table,
      QuestSpatialPreferences.PoseState panel) {
    return nearestAnchor(table, panel, 0f);
  }

  static QuestSpatialPreferences.PoseState nearestAnchor(
      QuestSpatialPreferences.PoseState table,
      QuestSpatialPreferences.PoseState panel,
      float panelYOffset) {
    // Requires non-null table and panel; both docks use the panel's own scale so a snap keeps its
    // size.
    QuestSpatialPreferences.PoseState left =
        dockAnchor(table, false, panel.scale, panelYOffset);
    QuestSpatialPreferences.PoseState right =
        dockAnchor(table, true, panel.scale, panelYOffset);
    float leftDistance = squaredDistance(panel, left);
    float rightDistance = squaredDistance(panel, right);
    // Ties go to the left dock: a panel 0.1 m from left and 0.5 m from right picks left and snaps
    // since 0.1 ≤ 0.2, while one 0.3 m from both returns null.
    QuestSpatialPreferences.PoseState nearest = leftDistance <= rightDistance ? left : right;
    return shouldSnap(panel, nearest) ? nearest : null;
  }

  static QuestSpatialPreferences.PoseState adjustHeldWindow(
      QuestSpatialPreferences.PoseState panel, float scaleStick, float depthStick) {
    if (panel == null) return null;
    float depth = shapedStick(depthStick);
    float scale = shapedStick(scaleStick);
    // Returns the input instance unchanged when both sticks are inside the dead zone.
    if (scale == 0f && depth == 0f) return panel;

    // Depth moves along the horizontal line from the origin through the panel, so y never changes.
    float horizontalDistance =
        (float) Math.sqrt(panel.x * panel.x + panel.z * panel.z);
    float directionX = horizontalDistance > 0.001f ? panel.x / horizontalDistance : 0f;
    // Near the vertical axis the direction is undefined, so it falls back to +z.
    float directionZ = horizontalDistance > 0.001f ? panel.z / horizontalDistance : 1f;
    float radialDelta = depth * STICK_DEPTH_STEP_METERS;
    // A full scale stick on scale 1.0 gives 1.006; a depth stick of 0.52 shapes to 0.5 and moves
    // the panel 0.006 m outward.
    float adjustedScale = panel.scale + scale * STICK_SCALE_STEP;

    return new QuestSpatialPreferences.PoseState(
            panel.x + directionX * radialDelta,
            panel.y,
            panel.z + directionZ * radialDelta,
            panel.rotation,
            adjustedScale)
        .sanitized();
  }

  private static float shapedStick(float value) {
    // Non-finite input counts as a centered stick.
    if (Float.isNaN(value) || Float.isInfinite(value)) return 0f;
    float magnitude = Math.min(1f, Math.abs(value));
    if (magnitude <= STICK_DEAD_ZONE) return 0f;
    float rescaled = (magnitude - STICK_DEAD_ZONE) / (1f - STICK_DEAD_ZONE);
    // Keeps the sign of the raw input, so −0.52 shapes to −0.5.
    return Math.copySign(rescaled, value);
  }

  /**
   * Squared distance suffices for comparing the two docks and avoids a square root.
   */
  private static float squaredDistance(
      QuestSpatialPreferences.PoseState a, QuestSpatialPreferences.PoseState b) {
    float dx = a.x - b.x;
    float dy = a.y - b.y;
    float dz = a.z - b.z;
    return dx * dx + dy * dy + dz * dz;
  }
}
