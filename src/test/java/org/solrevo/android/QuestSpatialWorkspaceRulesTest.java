/*
 * Checks the rules behind the spatial workspace without a headset scene. It covers where a panel
 * docks beside the table and how it follows the table, and how a held window's thumbstick rescales
 * it and pushes it away. It also covers how saved poses are clamped and migrated by their stored
 * version, how often haptic events may fire, and how cinematic states switch auxiliary panels and
 * passthrough dimming. Poses are built from a yaw alone, and one assertion helper compares
 * positions to a millimetre and rotation to half a degree. The migration test writes
 * SharedPreferences keys directly and then loads them through QuestSpatialPreferences; the other
 * tests call static methods or freshly built objects.
 */
package org.solrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.solrevo.android.QuestSpatialHapticsPolicy.EVENT_ACCEPTED_COMMAND;
import static org.solrevo.android.QuestSpatialHapticsPolicy.EVENT_BASE_UNDER_ATTACK;
import static org.solrevo.android.QuestSpatialHapticsPolicy.EVENT_RADAR_POWER_LOSS;
import static org.solrevo.android.QuestSpatialHapticsPolicy.EVENT_UNIT_LOST;
import static org.solrevo.android.QuestSpatialPresentationController.BRIEFING;
import static org.solrevo.android.QuestSpatialPresentationController.GAMEPLAY;
import static org.solrevo.android.QuestSpatialPresentationController.MOVIE;
import static org.solrevo.android.QuestSpatialPresentationController.SCORE;

import android.content.Context;
import android.content.SharedPreferences;

import com.meta.spatial.core.Quaternion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the workspace rests on: docking, held-window sticks, poses, haptics, cinematics. */
@RunWith(RobolectricTestRunner.class)
public class QuestSpatialWorkspaceRulesTest {
    /**
     * Robolectric's application context. Its preferences start empty for each test, which the
     * migration test's first load relies on.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Pitch and roll are zero and the yaw, in degrees, goes in the middle Euler slot, which
     * assertPose reads back as toEuler().getY().
     */
    private static QuestSpatialPreferences.PoseState pose(float x, float y, float z, float yaw, float scale) {
        return new QuestSpatialPreferences.PoseState(x, y, z, new Quaternion(0f, yaw, 0f), scale);
    }

    /**
     * Positions must match within 1 mm and the rotation within 0.5 degrees of a pure yaw. The
     * failure message shows the actual yaw, so a wrong turn is easy to read.
     */
    private static void assertPose(float x, float y, float z, float yaw, QuestSpatialPreferences.PoseState pose) {
        assertEquals(x, pose.x, 0.001f);
        assertEquals(y, pose.y, 0.001f);
        assertEquals(z, pose.z, 0.001f);
        assertTrue("yaw " + pose.rotation.toEuler().getY(),
                pose.rotation.isWithinAngleDegrees(new Quaternion(0f, yaw, 0f), 0.5f));
    }

    @Test
    public void panelsDockWithinTwentyCentimetresOfTheTablesSidesAndTurnWithTheTable() {
        QuestSpatialPreferences.PoseState table = pose(0f, 1.15f, 1.4f, 0f, 1f);
        // The panel at (0.85, 1.3, 1.45) is about 0.157 m from the right anchor (0.96, 1.2, 1.4):
        // dx 0.11, dy 0.1, dz 0.05. The last argument raises the anchor from 1.15 to 1.2, and the
        // result keeps the panel's scale of 0.9 and takes the anchor's yaw of 12 degrees.
        QuestSpatialPreferences.PoseState right = QuestSpatialWorkspace.nearestAnchor(
                table, pose(0.85f, 1.3f, 1.45f, 0f, 0.9f), 0.05f);
        assertPose(0.96f, 1.2f, 1.4f, 12f, right);
        assertEquals(0.9f, right.scale, 0.001f);
        // Without the height argument the left anchor stays at the table's 1.15. The panel at
        // (-0.8, 1.1, 1.3) is about 0.195 m off (dx 0.16, dy 0.05, dz 0.1), just inside 0.2 m, and
        // the anchor faces -28 degrees.
        assertPose(-0.96f, 1.15f, 1.4f, -28f,
                QuestSpatialWorkspace.nearestAnchor(table, pose(-0.8f, 1.1f, 1.3f, 0f, 1f)));
        // This point is straight above the unraised right anchor but 0.25 m higher, so neither
        // side is within reach and null comes back.
        assertNull(QuestSpatialWorkspace.nearestAnchor(table, pose(0.96f, 1.4f, 1.4f, 0f, 1f)));
        // With no anchor found there is nothing to snap to.
        assertFalse(QuestSpatialWorkspace.shouldSnap(null, right));

        // A table moved 0.2 m right and turned 30 degrees carries its anchors and panels along.
        QuestSpatialPreferences.PoseState turned = pose(0.2f, 1.15f, 1.4f, 30f, 1f);
        // The anchor's 0.96 m offset along the table's own x axis becomes (0.96 cos 30, -0.96 sin
        // 30) in the room, about (0.831, -0.48). Its yaw adds the table's 30 degrees to 12, giving
        // 42.
        float cos = (float) Math.cos(Math.toRadians(30));
        float sin = (float) Math.sin(Math.toRadians(30));
        // true picks the right-hand anchor here, as its positive offset shows, and 0.05 raises it
        // to 1.2 as before.
        QuestSpatialPreferences.PoseState anchor = QuestSpatialWorkspace.dockAnchor(turned, true, 1f, 0.05f);
        assertPose(0.2f + 0.96f * cos, 1.2f, 1.4f - 0.96f * sin, 42f, anchor);
        // The panel docked for the unturned table is now about 0.48 m away in z from the turned
        // anchor, so it no longer counts as near.
        assertNull(QuestSpatialWorkspace.nearestAnchor(turned, right, 0.05f));
        // followTable applies the table's move from its old pose to its new one to the panel. A
        // panel on the old anchor therefore lands on the new anchor and keeps its scale of 0.9.
        QuestSpatialPreferences.PoseState followed = QuestSpatialWorkspace.followTable(table, turned, right);
        assertPose(anchor.x, anchor.y, anchor.z, 42f, followed);
        assertEquals(0.9f, followed.scale, 0.001f);
    }

    @Test
    public void theHeldWindowsStickResizesItAndMovesItAlongTheLineOfSight() {
        // The radar sits at its right-hand anchor, 0.96 m right of and 1.4 m ahead of the origin.
        QuestSpatialPreferences.PoseState radar = pose(0.96f, 1.2f, 1.4f, 12f, 1f);
        // A 0.04 sideways push and a NaN forward axis change nothing, and the very same instance
        // is returned.
        assertSame(radar, QuestSpatialWorkspace.adjustHeldWindow(radar, 0.04f, Float.NaN));
        // A push of 2 acts as full deflection and grows the scale by one step of 0.006.
        assertEquals(1.006f, QuestSpatialWorkspace.adjustHeldWindow(radar, 2f, 0f).scale, 0.0001f);
        // A push of -0.52 shrinks the scale by 0.003, half a step. The values fit a 0.04 dead zone
        // whose remainder is rescaled: (0.52 - 0.04) / (1 - 0.04) = 0.5.
        assertEquals(0.997f, QuestSpatialWorkspace.adjustHeldWindow(radar, -0.52f, 0f).scale, 0.0001f);
        // Full forward input pushes the window 0.012 m further from the origin along its
        // horizontal line through x and z; height and yaw stay as they were.
        QuestSpatialPreferences.PoseState away = QuestSpatialWorkspace.adjustHeldWindow(radar, 0f, 1f);
        // hypot(0.96, 1.4) is about 1.697 m, so x and z both grow by the factor 1.709 / 1.697.
        float distance = (float) Math.hypot(0.96, 1.4);
        assertPose(0.96f * (distance + 0.012f) / distance, 1.2f, 1.4f * (distance + 0.012f) / distance, 12f, away);
        // At MAX_SCALE a further push clamps exactly, hence the zero tolerance.
        assertEquals(QuestSpatialPreferences.MAX_SCALE, QuestSpatialWorkspace.adjustHeldWindow(
                pose(0f, 1.15f, 1.4f, 0f, QuestSpatialPreferences.MAX_SCALE), 1f, 0f).scale, 0f);
    }

    @Test
    public void savedPosesAreKeptWithinComfortBounds() {
        // Every field is out of range: NaN x, a height of 5, a distance of 0.1, a steep tilt and a
        // zero scale.
        QuestSpatialPreferences.PoseState safe = new QuestSpatialPreferences.PoseState(
                Float.NaN, 5f, 0.1f, new Quaternion(60f, 170f, -40f), 0f).sanitized();
        // NaN falls back to the default rather than to a bound, while out-of-range numbers clamp
        // to the nearest bound.
        assertEquals(QuestSpatialPreferences.DEFAULT_X, safe.x, 0f);
        assertEquals(QuestSpatialPreferences.MAX_Y, safe.y, 0f);
        assertEquals(QuestSpatialPreferences.MIN_Z, safe.z, 0f);
        assertEquals(QuestSpatialPreferences.MIN_SCALE, safe.scale, 0f);
        // A pitch of 60 comes back as 35 and a roll of -40 as -25, while the yaw of 170 passes
        // unchanged.
        assertTrue(safe.rotation.isWithinAngleDegrees(new Quaternion(35f, 170f, -25f), 0.5f));
        // A quaternion of all zeros has no direction and is replaced by the identity rotation.
        assertTrue(new QuestSpatialPreferences.PoseState(0f, 1f, 1f, new Quaternion(0f, 0f, 0f, 0f), 1f)
                .sanitized().rotation.isWithinAngleDegrees(new Quaternion(), 0.01f));
    }

    /**
     * Writes a pose under the same keys the preferences class reads, the panel prefix plus pose_x
     * and so on. Writing them directly lets the test set the stored version at will.
     */
    private void store(String panel, QuestSpatialPreferences.PoseState pose, int version) {
        SharedPreferences.Editor editor = QuestSpatialPreferences.preferences(app).edit()
                .putFloat(panel + "pose_x", pose.x).putFloat(panel + "pose_y", pose.y)
                .putFloat(panel + "pose_z", pose.z).putFloat(panel + "pose_qw", pose.rotation.getW())
                .putFloat(panel + "pose_qx", pose.rotation.getX()).putFloat(panel + "pose_qy", pose.rotation.getY())
                .putFloat(panel + "pose_qz", pose.rotation.getZ()).putFloat(panel + "pose_scale", pose.scale);
        // A version of 0 or less removes the key, which models a pose stored before versions
        // existed.
        if (version > 0) editor.putInt(panel + "pose_version", version);
        else editor.remove(panel + "pose_version");
        // commit writes synchronously, so the load that follows sees the new values.
        editor.commit();
    }

    @Test
    public void posesSavedByEarlierVersionsAreMigratedOnce() {
        // Nothing saved yet: the defaults are loaded and written.
        assertPose(-0.96f, 1.15f, 1.4f, -28f, QuestSpatialPreferences.loadSidebarPose(app));
        // Loading writes the defaults back, so the key exists after the first read.
        assertTrue(QuestSpatialPreferences.preferences(app).contains("sidebar_pose_x"));

        // The radar's old -12 degree default turns to face the player; a yaw of the user's own stays,
        // and so does -12 from before poses had versions.
        store("radar_", pose(0.8f, 1.3f, 1.5f, -12f, 1.1f), 2);
        // Version 2 with the old default of -12 turns to 12. The scale of 1.1 survives, and the
        // next load reads the migrated pose.
        assertPose(0.8f, 1.3f, 1.5f, 12f, QuestSpatialPreferences.loadRadarPose(app));
        assertEquals(1.1f, QuestSpatialPreferences.loadRadarPose(app).scale, 0.001f);
        store("radar_", pose(0.8f, 1.3f, 1.5f, 30f, 1f), 2);
        assertPose(0.8f, 1.3f, 1.5f, 30f, QuestSpatialPreferences.loadRadarPose(app));
        store("radar_", pose(0.8f, 1.3f, 1.5f, -12f, 1f), 0);
        assertPose(0.8f, 1.3f, 1.5f, -12f, QuestSpatialPreferences.loadRadarPose(app));
        store("radar_", pose(0.96f, 1.2f, 1.4f, 0f, 1f), 0);
        // An unversioned pose at the right-hand anchor with yaw 0 is turned to 12, unlike the
        // unversioned -12 just before it.
        assertPose(0.96f, 1.2f, 1.4f, 12f, QuestSpatialPreferences.loadRadarPose(app));
        // Once migrated, a stored pose is only read.
        store("radar_", pose(0.96f, 1.2f, 1.4f, 0f, 1f), 3);
        assertPose(0.96f, 1.2f, 1.4f, 0f, QuestSpatialPreferences.loadRadarPose(app));

        // An old sidebar moved to the right faces the player from there.
        store("sidebar_", pose(0.9f, 1.15f, 1.4f, -28f, 1f), 4);
        // Version 4, with the left-hand default yaw of -28 but an x of 0.9, gets the right-hand
        // yaw of 12.
        assertPose(0.9f, 1.15f, 1.4f, 12f, QuestSpatialPreferences.loadSidebarPose(app));
        // A second load gives the same pose, so the migration was stored and is not applied twice.
        assertPose(0.9f, 1.15f, 1.4f, 12f, QuestSpatialPreferences.loadSidebarPose(app));

        // An old info panel takes the default yaw and moves clear of the radar above it.
        store("selection_info_", pose(0.96f, 1.0f, 1.4f, -20f, 1f), 1);
        // At version 1 the height drops from 1.0 to 0.705 and the yaw becomes 12.
        assertPose(0.96f, 0.705f, 1.4f, 12f, QuestSpatialPreferences.loadSelectionInfoPose(app));
        store("selection_info_", pose(0.96f, 1.0f, 1.4f, -20f, 1f), 2);
        // Version 2 is left as stored.
        assertPose(0.96f, 1.0f, 1.4f, -20f, QuestSpatialPreferences.loadSelectionInfoPose(app));
    }

    @Test
    public void hapticsAreLimitedPerEventAndAcrossWarnings() {
        QuestSpatialHapticsRateLimiter limiter = new QuestSpatialHapticsRateLimiter();
        // The first warning, at 1000 ms, is accepted and starts both the shared warning window and
        // this event's own window.
        assertTrue(limiter.tryAccept(EVENT_UNIT_LOST, 1_000L));
        // Another warning within 650 ms is held back, and the refusal restarts no timer.
        assertFalse(limiter.tryAccept(EVENT_BASE_UNDER_ATTACK, 1_500L));
        // 1650 is exactly 650 ms after 1000, so the refusal at 1500 did not restart the window.
        assertTrue(limiter.tryAccept(EVENT_BASE_UNDER_ATTACK, 1_650L));
        // An accepted command is no warning; it has only its own 250 ms.
        assertTrue(limiter.tryAccept(EVENT_ACCEPTED_COMMAND, 1_660L));
        // 249 ms after 1660 is refused; at 250 ms the command is accepted.
        assertFalse(limiter.tryAccept(EVENT_ACCEPTED_COMMAND, 1_909L));
        assertTrue(limiter.tryAccept(EVENT_ACCEPTED_COMMAND, 1_910L));
        // 749 ms have passed since the last warning, yet UNIT_LOST's own window still holds. 2399
        // - 1000 = 1399 is refused and 2400 is accepted, which means a 1400 ms per-event window.
        assertFalse(limiter.tryAccept(EVENT_UNIT_LOST, 2_399L));
        assertTrue(limiter.tryAccept(EVENT_UNIT_LOST, 2_400L));
        // A clock that went back, a negative time and an unknown event are refused.
        assertFalse(limiter.tryAccept(EVENT_RADAR_POWER_LOSS, 900L));
        assertFalse(limiter.tryAccept(EVENT_RADAR_POWER_LOSS, -1L));
        assertFalse(limiter.tryAccept(9, 10_000L));
        limiter.reset();
        // Only 100 ms after the last UNIT_LOST, yet accepted, so reset clears both the shared time
        // and the per-event times.
        assertTrue(limiter.tryAccept(EVENT_UNIT_LOST, 2_500L));

        // Off mode gives the empty plan whatever the event.
        assertEquals(QuestSpatialHapticsPolicy.PulsePlan.NONE, QuestSpatialHapticsPolicy.pulsePlan(
                QuestSpatialHapticsPolicy.MODE_OFF, EVENT_BASE_UNDER_ATTACK));
        // In normal mode a base attack gets pulses spaced 135 ms apart.
        assertEquals(135L, QuestSpatialHapticsPolicy.pulsePlan(
                QuestSpatialHapticsPolicy.MODE_NORMAL, EVENT_BASE_UNDER_ATTACK).pulseSpacingMillis);
        // With this pair of flags, normal mode gives no pulse for a lost unit.
        assertFalse(QuestSpatialHapticsPolicy.shouldPulse(
                QuestSpatialHapticsPolicy.MODE_NORMAL, EVENT_UNIT_LOST, true, false));
    }

    @Test
    public void briefingMovieAndScoreAreOneCinematicAndOnlyAMovieDimsPassthrough() {
        QuestSpatialPresentationController presentation = new QuestSpatialPresentationController();
        // Gameplay while no cinematic runs changes nothing.
        assertEquals(QuestSpatialPresentationController.Decision.KEEP, presentation.update(GAMEPLAY));
        // MOVIE is judged on the state passed in, before any update, and leaves no room for the
        // auxiliary panels.
        assertFalse(presentation.allowsAuxiliaryPanels(MOVIE));
        // A briefing starts the cinematic, and the movie and score continue it without a second
        // ENTER.
        assertEquals(QuestSpatialPresentationController.Decision.ENTER, presentation.update(BRIEFING));
        assertEquals(QuestSpatialPresentationController.Decision.KEEP, presentation.update(MOVIE));
        assertEquals(QuestSpatialPresentationController.Decision.KEEP, presentation.update(SCORE));
        // The auxiliary panels stay away while the cinematic is active, even when asked about
        // GAMEPLAY.
        assertFalse(presentation.allowsAuxiliaryPanels(GAMEPLAY));
        // An unknown state counts as none, which ends the cinematic.
        assertEquals(QuestSpatialPresentationController.Decision.RESTORE, presentation.update(7));
        assertTrue(presentation.allowsAuxiliaryPanels(GAMEPLAY));
        // Cancelling with no cinematic running returns KEEP.
        assertEquals(QuestSpatialPresentationController.Decision.KEEP, presentation.cancel());
        // The ENTER this returns is not checked; the call only makes a cinematic active for the
        // cancel that follows.
        presentation.update(SCORE);
        assertEquals(QuestSpatialPresentationController.Decision.RESTORE, presentation.cancel());

        QuestSpatialPassthroughDimmingController dimming = new QuestSpatialPassthroughDimmingController();
        // A briefing never dims, even with the scene there; the second argument reports whether
        // the scene is present.
        assertEquals(QuestSpatialPassthroughDimmingController.Decision.KEEP, dimming.update(BRIEFING, true));
        assertEquals(QuestSpatialPassthroughDimmingController.Decision.KEEP, dimming.update(MOVIE, false));
        // Only a movie with the scene present dims, and only once, so the repeat returns KEEP.
        assertEquals(QuestSpatialPassthroughDimmingController.Decision.DIM, dimming.update(MOVIE, true));
        assertEquals(QuestSpatialPassthroughDimmingController.Decision.KEEP, dimming.update(MOVIE, true));
        // Losing the scene mid-movie restores; getting it back dims again.
        assertEquals(QuestSpatialPassthroughDimmingController.Decision.RESTORE, dimming.update(MOVIE, false));
        assertEquals(QuestSpatialPassthroughDimmingController.Decision.DIM, dimming.update(MOVIE, true));
        // Cancel undoes an active dim once, and a second cancel has nothing to restore.
        assertEquals(QuestSpatialPassthroughDimmingController.Decision.RESTORE, dimming.cancel());
        assertEquals(QuestSpatialPassthroughDimmingController.Decision.KEEP, dimming.cancel());
    }
}
