/*
 * Drives the spatial launcher end to end under Robolectric with installed game data. Each test
 * starts QuestSpatialActivity and lets it open the game panel, then clicks labelled controls,
 * feeds grab, drag, scroll and pointer events into the Meta Spatial input systems, and posts
 * engine events. It reads back panel transforms and scales, handle colours, recorded pulses and
 * sounds, the passthrough table and stored preferences. Shared helpers find panels by their view,
 * fetch Kotlin components through their KClass, and open the settings panel only when it is not
 * already shown. A reset before and after every test stops the started activities and clears the
 * shadowed activity's static state.
 */
package org.solrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.solrevo.android.TestViews.idle;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.meta.spatial.core.Entity;
import com.meta.spatial.core.Pose;
import com.meta.spatial.core.Quaternion;
import com.meta.spatial.core.Vector2;
import com.meta.spatial.core.Vector3;
import com.meta.spatial.core.Vector4;
import com.meta.spatial.isdk.IsdkInputListenerSystem;
import com.meta.spatial.isdk.IsdkPanelGrabHandle;
import com.meta.spatial.isdk.IsdkSystem;
import com.meta.spatial.runtime.PanelSceneObject;
import com.meta.spatial.runtime.PointerEvent;
import com.meta.spatial.runtime.PointerEventType;
import com.meta.spatial.runtime.SceneAudioAsset;
import com.meta.spatial.toolkit.Controller;
import com.meta.spatial.toolkit.Scale;
import com.meta.spatial.toolkit.Transform;
import com.meta.spatial.vr.LocomotionSystem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Reflection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.solrevo.host.Engine;
import org.solrevo.host.GameDataFiles;
import org.solrevo.host.ShadowQuestSpatialActivity;

/** The spatial workspace's jobs, run from the launcher with installed game data. */
@RunWith(RobolectricTestRunner.class)
public class QuestSpatialWorkspaceTest {
    /** Grab-handle colours while arranging: selected, dock preview, other panels. */
    private static final Vector4 ACTIVE = new Vector4(0.0f, 0.82f, 0.96f, 0.98f);
    /**
     * These are compared with exact equality, so they must match the colours the activity sets in
     * every component.
     */
    private static final Vector4 DOCK_PREVIEW = new Vector4(0.20f, 0.95f, 0.55f, 1.0f);
    private static final Vector4 IDLE = new Vector4(0.0f, 0.58f, 0.70f, 0.38f);

    /**
     * Preferences written through this context are what QuestSpatialPreferences loads in the
     * assertions.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tracks the activities these tests start so that stopAll can end them; the last test relies
     * on this to save on leave.
     */
    private final TestViews.Started started = new TestViews.Started();
    /**
     * Set by startWorkspace, which each test must call before any helper that reads spatial or
     * root.
     */
    private QuestSpatialActivity spatial;
    /**
     * The spatial activity's decor view, searched for button and label texts.
     */
    private View root;
    /**
     * Stands for the right controller: pointer, grab and scroll events carry it, and haptic pulses
     * are expected to land on it.
     */
    private final Entity controller = Entity.create(new Controller());

    /** A fresh engine and no lease, as in a new process (Robolectric calls no custom @Resetter). */
    @Before
    @After
    public void resetEngine() {
        // This runs after a test as well as before one, so a failed test leaves no started
        // activity for the next test.
        started.stopAll();
        ShadowQuestSpatialActivity.reset();
    }

    /** The launcher with installed game data: the game panel, past the first-run instructions. */
    private void startWorkspace() throws Exception {
        // Game data goes in first, so the launcher starts with it present.
        GameDataFiles.install(app);
        spatial = started.start(QuestSpatialActivity.class, null);
        root = spatial.getWindow().getDecorView();
        // The game activity is started from the spatial one and becomes the table panel. The 2500
        // ms of idle time lets the scene settle before any assertion.
        started.startStarted(spatial, SolreVoActivity.class);
        idle(2500);
        // The instructions appear only until they have been shown once, which preferences record,
        // so a restart within the same test skips the close.
        if (!QuestSpatialPreferences.isIntroShown(app)) click(R.string.quest_instructions_close);
    }

    private boolean shown(int resource) {
        return TestViews.shown(root, app.getString(resource));
    }

    private void click(int resource) {
        TestViews.click(root, app.getString(resource));
    }

    private void settings(int control) {
        // A visible arrange button is taken to mean the settings panel is open; otherwise the UI
        // label opens it first.
        if (!shown(R.string.quest_arrange_start)) click(R.string.quest_ui_label);
        click(control);
    }

    private String german(int resource) {
        // A copy of the configuration with the German locale yields the German text without
        // changing the app's own locale.
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.setLocale(Locale.GERMAN);
        return app.createConfigurationContext(configuration).getString(resource);
    }

    /** The panel showing a view of this type, or the game panel for SolreVoActivity. */
    private PanelSceneObject panel(Class<?> type) {
        for (PanelSceneObject panel : spatial.getScene().getPanelSceneObjects()) {
            View view = panel.getView();
            // && binds before ||, so the game panel is any panel whose view carries the text
            // SolreVoActivity, while other types match by the view's class.
            if (type.isInstance(view) || type == SolreVoActivity.class
                    && TestViews.withText(view, "SolreVoActivity") != null) {
                return panel;
            }
        }
        // Returns null when no panel shows such a view, which the tests use to check that a panel
        // was removed.
        return null;
    }

    private static Pose at(float x, float y, float z) {
        // Identity rotation, so a drag to this pose moves a panel without turning it.
        return new Pose(new Vector3(x, y, z), new Quaternion());
    }

    private static <T> T component(PanelSceneObject panel, Class<T> type) {
        // Components are looked up by their Kotlin class through the library's accessor under its
        // mangled name, then cast.
        return type.cast(panel.getEntity().getComponentFromKClass$xplat_aether_libs_aether_CoreAndRuntimeForAAR(
                Reflection.getOrCreateKotlinClass(type)));
    }

    private static Vector4 handleColor(PanelSceneObject panel) {
        return component(panel, IsdkPanelGrabHandle.class).getColor();
    }

    /** The user points with the right controller, as the device reports it. */
    private void pointWithController() {
        // A hover from the controller entity marks it as the one pointing, and idle(0) runs the
        // work that was posted.
        system(IsdkSystem.class).deliver(new PointerEvent(PointerEventType.Hover.getId(), 0, controller, null));
        idle(0);
    }

    private <T> T system(Class<T> type) {
        // tryFindSystem gives null for a system that is not registered, and the cast passes that
        // null through.
        return type.cast(spatial.getSystemManager().tryFindSystem(Reflection.getOrCreateKotlinClass(type)));
    }

    private static void assertEarcon(List<?> sounds, String level, float volume) {
        // Only the newest sound is checked: its first element is the audio asset and its third is
        // the volume.
        kotlin.Triple<?, ?, ?> last = (kotlin.Triple<?, ?, ?>) sounds.get(sounds.size() - 1);
        assertEquals("sounds/quest_spatial_warning_earcon_" + level + ".wav",
                ((SceneAudioAsset) last.getFirst()).getPath());
        assertEquals(volume, (Float) last.getThird(), 0.0001f);
    }

    private Pose pose(Class<?> view) {
        // Throws if no panel shows the view, since panel then returns null.
        return component(panel(view), Transform.class).getTransform();
    }

    private float scale(Class<?> view) {
        // Only the x component of the scale is read.
        return component(panel(view), Scale.class).getScale().getX();
    }

    @Test
    public void s4SupportPanelControlsChangeWhatTheyNameAndAreSaved() throws Exception {
        startWorkspace();
        LocomotionSystem locomotion = system(LocomotionSystem.class);

        // Arranging turns locomotion off and leaves an undo point.
        click(R.string.quest_ui_label);
        // Undo is disabled until a layout step exists.
        assertFalse(TestViews.withText(root, app.getString(R.string.quest_layout_undo)).isEnabled());
        click(R.string.quest_arrange_start);
        // Locomotion is off while arranging and comes back on after Done.
        assertFalse(locomotion.getLocomotionEnabled());
        click(R.string.quest_arrange_finish);
        assertTrue(locomotion.getLocomotionEnabled());
        click(R.string.quest_ui_label);
        // Finishing the arrangement left a step to undo.
        assertTrue(TestViews.withText(root, app.getString(R.string.quest_layout_undo)).isEnabled());

        settings(R.string.quest_group_disable);
        // Each press stores the group-movement flag and swaps the button to the opposite label.
        assertTrue(shown(R.string.quest_group_enable));
        assertTrue(QuestSpatialPreferences.isGroupMovementEnabled(app));
        settings(R.string.quest_group_enable);
        assertFalse(QuestSpatialPreferences.isGroupMovementEnabled(app));

        // Layouts: the table's size and the panels' sides; undo goes back one step.
        settings(R.string.quest_layout_large);
        // Waiting 200 ms gives the layout time to apply before the live scale is read.
        idle(200);
        assertEquals(1.25f, scale(SolreVoActivity.class), 0.001f);
        // The layout is saved as well as shown.
        assertEquals(1.25f, QuestSpatialPreferences.loadPose(app).scale, 0.001f);
        settings(R.string.quest_layout_command);
        idle(200);
        assertEquals(1f, scale(SolreVoActivity.class), 0.001f);
        settings(R.string.quest_layout_compact);
        idle(200);
        assertEquals(0.95f, scale(SolreVoActivity.class), 0.001f);
        // Undo steps back one layout, from compact to command, not to the large layout before it.
        settings(R.string.quest_layout_undo);
        idle(200);
        assertEquals(1f, scale(SolreVoActivity.class), 0.001f);
        assertEquals(1f, QuestSpatialPreferences.loadPose(app).scale, 0.001f);
        settings(R.string.quest_layout_left_handed);
        idle(200);
        // Left-handed mirrors the sides: the radar and selection info go left, and the sidebar
        // goes right.
        assertTrue(pose(QuestSpatialRadarView.class).getT().getX() < 0f);
        assertTrue(QuestSpatialPreferences.loadSidebarPose(app).x > 0f);
        assertTrue(QuestSpatialPreferences.loadSelectionInfoPose(app).x < 0f);

        // Each panel's reset puts it back on its own side.
        settings(R.string.quest_radar_reset);
        settings(R.string.quest_sidebar_reset);
        settings(R.string.quest_selection_info_reset);
        idle(200);
        // The resets undo the left-handed mirroring for each panel, both in the scene and in
        // storage.
        assertTrue(pose(QuestSpatialRadarView.class).getT().getX() > 0f);
        assertTrue(QuestSpatialPreferences.loadRadarPose(app).x > 0f);
        assertTrue(QuestSpatialPreferences.loadSidebarPose(app).x < 0f);
        assertTrue(pose(QuestSpatialSelectionInfoView.class).getT().getX() > 0f);
        assertTrue(QuestSpatialPreferences.loadSelectionInfoPose(app).x > 0f);

        // Recenter brings the table back, Recenter all every panel.
        settings(R.string.quest_layout_large);
        idle(200);
        // Recenter resets only the table: its scale returns to 1 while the radar keeps the x of
        // 1.25 that the large layout gave it.
        settings(R.string.quest_recenter_label);
        idle(200);
        assertEquals(1f, scale(SolreVoActivity.class), 0.001f);
        assertEquals(1.25f, pose(QuestSpatialRadarView.class).getT().getX(), 0.001f);
        settings(R.string.quest_recenter_all);
        idle(200);
        // Recenter all also returns the radar to its default x of 0.96.
        assertEquals(0.96f, pose(QuestSpatialRadarView.class).getT().getX(), 0.001f);

        settings(R.string.quest_toolbar_mode_hidden);
        // Hidden removes the toolbar's Back label, and the mode is saved.
        assertFalse(shown(R.string.quest_back_label));
        assertEquals(QuestSpatialPreferences.TOOLBAR_HIDDEN, QuestSpatialPreferences.toolbarMode(app));
        settings(R.string.quest_toolbar_mode_auto);
        assertTrue(shown(R.string.quest_back_label));
        settings(R.string.quest_haptics_mode_normal);
        assertEquals(QuestSpatialPreferences.HAPTICS_NORMAL, QuestSpatialPreferences.hapticsMode(app));

        settings(R.string.quest_selection_info_disable);
        // Disabling removes the panel from the scene rather than only hiding it.
        assertNull(panel(QuestSpatialSelectionInfoView.class));
        assertFalse(QuestSpatialPreferences.isSelectionInfoVisible(app));
        settings(R.string.quest_selection_info_enable);
        assertNotNull(panel(QuestSpatialSelectionInfoView.class));
        assertTrue(QuestSpatialPreferences.isSelectionInfoVisible(app));

        // The emblem is a model above the table, which the stand-in's renderer does not draw.
        assertNotNull(ReflectionHelpers.getField(spatial, "factionLogoEntity"));
        settings(R.string.quest_faction_logo_disable);
        // The emblem entity is dropped when disabled and built again when enabled, and the choice
        // is stored.
        assertNull(ReflectionHelpers.getField(spatial, "factionLogoEntity"));
        assertFalse(QuestSpatialPreferences.isFactionLogoVisible(app));
        settings(R.string.quest_faction_logo_enable);
        assertNotNull(ReflectionHelpers.getField(spatial, "factionLogoEntity"));

        // German and back: the engine and the panels follow.
        settings(R.string.quest_language_toggle);
        // The toggle stores German and passes it to the engine, and the open panels show German
        // text.
        assertEquals(LanguagePreferences.GERMAN, LanguagePreferences.get(app));
        assertEquals(LanguagePreferences.GERMAN, Engine.languagePreference());
        assertTrue(TestViews.shown(root, german(R.string.quest_arrange_start)));
        assertTrue(TestViews.shown(root, german(R.string.quest_back_label)));
        // The toggle is clicked by its German label, since the English one is no longer shown.
        TestViews.click(root, german(R.string.quest_language_toggle));
        assertEquals(LanguagePreferences.ENGLISH, Engine.languagePreference());
        assertTrue(shown(R.string.quest_back_label));

        settings(R.string.quest_instructions_label);
        assertTrue(shown(R.string.quest_instructions_title));
        click(R.string.quest_instructions_close);
        // The same Close label also shuts the settings panel, after which arrange is no longer
        // shown.
        settings(R.string.quest_instructions_close);
        assertFalse(shown(R.string.quest_arrange_start));
    }

    @Test
    public void s8BriefingMovieAndScoreCentreTheGameAloneAndAMovieDimsPassthrough() throws Exception {
        // The table was moved to the right in an earlier session.
        QuestSpatialPreferences.savePose(app, new QuestSpatialPreferences.PoseState(
                0.4f, 1.15f, 1.4f, new Quaternion(), 1f));
        startWorkspace();
        // The views are kept so their shown state can be checked before, during and after the
        // cinematic.
        View radar = panel(QuestSpatialRadarView.class).getView();
        // The toolbar's panel view is reached from its Back label.
        View toolbar = TestViews.panelOf(TestViews.withText(root, app.getString(R.string.quest_back_label)));
        assertTrue(radar.isShown() && toolbar.isShown());

        Engine.setPresentationState(QuestSpatialPresentationController.BRIEFING);
        idle(100);
        // A briefing centres the table at x 0 and enlarges it to 1.2, hides the radar and toolbar,
        // and leaves passthrough undimmed.
        assertEquals(0f, pose(SolreVoActivity.class).getT().getX(), 0.001f);
        assertEquals(1.2f, scale(SolreVoActivity.class), 0.001f);
        assertFalse(radar.isShown() || toolbar.isShown());
        assertNull(spatial.getScene().getPassthroughLut());

        // A movie dims passthrough to 35 %; the score screen brings it back.
        Engine.setPresentationState(QuestSpatialPresentationController.MOVIE);
        idle(300);
        int[] lut = spatial.getScene().getPassthroughLut().getTable();
        // The last entry of the lookup table is the brightest output, and its low byte is
        // round(255 * 0.35) = 89.
        assertEquals(Math.round(255 * 0.35f), lut[lut.length - 1] & 0xff);
        Engine.setPresentationState(QuestSpatialPresentationController.SCORE);
        idle(300);
        assertNull(spatial.getScene().getPassthroughLut());
        // Score removes the dimming but keeps the cinematic's 1.2 scale.
        assertEquals(1.2f, scale(SolreVoActivity.class), 0.001f);

        Engine.setPresentationState(QuestSpatialPresentationController.GAMEPLAY);
        idle(100);
        // Back in gameplay the table returns to the saved x of 0.4 and a scale of 1, and the
        // cinematic placement was never written to preferences.
        assertEquals(0.4f, pose(SolreVoActivity.class).getT().getX(), 0.001f);
        assertEquals(1f, scale(SolreVoActivity.class), 0.001f);
        assertTrue(radar.isShown() && toolbar.isShown());
        assertEquals(0.4f, QuestSpatialPreferences.loadPose(app).x, 0.001f);
    }

    @Test
    public void s9EngineEventsPulseTheControllerByModeAndPlayTheWarningEarcon() throws Exception {
        startWorkspace();
        // The scene records each haptic pulse by controller entity and each sound played. These
        // lists grow as events arrive, so they are read again after each step.
        List<Entity> pulses = spatial.getScene().getSpatialInterface().getHapticPulses();
        List<?> sounds = spatial.getScene().getSoundsPlayed();
        // The hover makes this controller the one pointing before any event is posted.
        pointWithController();

        // Subtle: one pulse each; only a warning sounds.
        Engine.postSpatialEvent(QuestSpatialHapticsPolicy.EVENT_ACCEPTED_COMMAND);
        idle(50);
        // In the default subtle mode a command gives one pulse on the pointing controller and no
        // sound.
        assertEquals(Arrays.asList(controller), pulses);
        assertTrue(sounds.isEmpty());
        Engine.postSpatialEvent(QuestSpatialHapticsPolicy.EVENT_BASE_UNDER_ATTACK);
        idle(50);
        assertEquals(2, pulses.size());
        assertEarcon(sounds, "subtle", QuestSpatialWarningAudioPolicy.EARCON_SUBTLE_VOLUME);
        // Warnings close together are held back.
        Engine.postSpatialEvent(QuestSpatialHapticsPolicy.EVENT_UNIT_LOST);
        idle(50);
        // A UNIT_LOST right after a warning falls in the 650 ms shared window and is refused for
        // both pulse and earcon.
        assertEquals(2, pulses.size());
        assertEquals(1, sounds.size());
        // Opening and closing the settings panel leaves the limit in force.
        settings(R.string.quest_instructions_close);
        // The controller points again after the panel was used, and the next warning is still
        // refused.
        pointWithController();
        Engine.postSpatialEvent(QuestSpatialHapticsPolicy.EVENT_UNIT_LOST);
        idle(50);
        assertEquals(2, pulses.size());

        // Normal: two pulses and the louder earcon.
        settings(R.string.quest_haptics_mode_normal);
        settings(R.string.quest_instructions_close);
        pointWithController();
        Engine.postSpatialEvent(QuestSpatialHapticsPolicy.EVENT_BASE_UNDER_ATTACK);
        // Normal mode gives two pulses 135 ms apart, so the test waits 200 ms to see both.
        idle(200);
        // The two earlier pulses plus the two new ones.
        assertEquals(4, pulses.size());
        assertEquals(controller, pulses.get(3));
        assertEarcon(sounds, "normal", QuestSpatialWarningAudioPolicy.EARCON_NORMAL_VOLUME);

        settings(R.string.quest_haptics_mode_off);
        settings(R.string.quest_instructions_close);
        pointWithController();
        Engine.postSpatialEvent(QuestSpatialHapticsPolicy.EVENT_UNIT_LOST);
        idle(200);
        // Off mode adds neither a pulse nor a sound.
        assertEquals(4, pulses.size());
        assertEquals(2, sounds.size());
    }

    @Test
    public void s10GrabbedPanelsAreSelectedScrolledDockedAndFollowTheTableInAGroup() throws Exception {
        startWorkspace();
        IsdkInputListenerSystem grabs = system(IsdkInputListenerSystem.class);
        PanelSceneObject radar = panel(QuestSpatialRadarView.class);
        PanelSceneObject table = panel(SolreVoActivity.class);
        // The radar's starting pose, its dock beside the table.
        Pose docked = pose(QuestSpatialRadarView.class);

        // Outside arranging a panel stays put.
        grabs.deliverGrab(radar, controller, true);
        grabs.deliverDrag(radar, at(0.5f, 1.4f, 1.2f));
        grabs.deliverGrab(radar, controller, false);
        idle(50);
        // Pose equality shows that the drag outside arranging moved nothing.
        assertEquals(docked, pose(QuestSpatialRadarView.class));

        settings(R.string.quest_arrange_start);
        grabs.deliverGrab(radar, controller, true);
        idle(50);
        // While a panel is held, the others, here the table, show the idle handle colour.
        assertEquals(IDLE, handleColor(table));
        // The thumbstick: right grows the held panel, up moves it away.
        grabs.deliverScroll(radar, controller, new Vector2(1f, 1f));
        idle(50);
        // Full right deflection grows the radar by one 0.006 step and leaves the table untouched.
        assertTrue(scale(QuestSpatialRadarView.class) > 1.005f);
        assertEquals(1f, scale(SolreVoActivity.class), 0.0001f);
        // Full up input pushes the radar 0.012 m along its line of sight, and since the radar lies
        // ahead of the origin its z grows.
        assertTrue(pose(QuestSpatialRadarView.class).getT().getZ() > docked.getT().getZ() + 0.005f);

        // Near its place beside the table the panel previews the dock and snaps there when let go.
        grabs.deliverDrag(radar, at(0.85f, 1.3f, 1.45f));
        idle(50);
        assertEquals(DOCK_PREVIEW, handleColor(radar));
        int pulses = spatial.getScene().getSpatialInterface().getHapticPulses().size();
        grabs.deliverGrab(radar, controller, false);
        idle(50);
        assertEquals(docked.getT().getX(), pose(QuestSpatialRadarView.class).getT().getX(), 0.001f);
        assertEquals(docked.getT().getY(), pose(QuestSpatialRadarView.class).getT().getY(), 0.001f);
        // Snapping on release gives exactly one haptic pulse.
        assertEquals(pulses + 1, spatial.getScene().getSpatialInterface().getHapticPulses().size());
        // Far from it, it stays where it is let go.
        grabs.deliverGrab(radar, controller, true);
        grabs.deliverDrag(radar, at(0.4f, 1.4f, 1.2f));
        idle(50);
        // Away from any anchor the handle shows the active colour instead of the preview.
        assertEquals(ACTIVE, handleColor(radar));
        grabs.deliverGrab(radar, controller, false);
        idle(50);
        assertEquals(0.4f, pose(QuestSpatialRadarView.class).getT().getX(), 0.001f);
        click(R.string.quest_arrange_finish);

        // Moving together: the panels follow the table.
        settings(R.string.quest_group_disable);
        settings(R.string.quest_arrange_start);
        float sidebarX = pose(QuestSpatialSidebarView.class).getT().getX();
        grabs.deliverGrab(table, controller, true);
        grabs.deliverDrag(table, at(0.2f, 1.15f, 1.4f));
        idle(50);
        // The table moves 0.2 m right, so the radar left at 0.4 goes to 0.6 and the sidebar shifts
        // by the same 0.2.
        assertEquals(0.6f, pose(QuestSpatialRadarView.class).getT().getX(), 0.001f);
        assertEquals(sidebarX + 0.2f, pose(QuestSpatialSidebarView.class).getT().getX(), 0.001f);
        grabs.deliverGrab(table, controller, false);
        click(R.string.quest_arrange_finish);
    }

    @Test
    public void s11MovedPanelsAreSavedThrottledAndComeBackOnTheNextStart() throws Exception {
        startWorkspace();
        IsdkInputListenerSystem grabs = system(IsdkInputListenerSystem.class);
        PanelSceneObject radar = panel(QuestSpatialRadarView.class);
        // Done saves at once; while arranging, the next save waits 750 ms.
        settings(R.string.quest_arrange_start);
        // Done saves at once and starts the 750 ms wait before the next save.
        click(R.string.quest_arrange_finish);
        settings(R.string.quest_arrange_start);
        grabs.deliverGrab(radar, controller, true);
        grabs.deliverDrag(radar, at(0.5f, 1.4f, 1.2f));
        idle(100);
        // 100 ms after the drag, the stored pose is still the default.
        assertEquals(QuestSpatialPreferences.DEFAULT_RADAR_X, QuestSpatialPreferences.loadRadarPose(app).x, 0.001f);
        idle(700);
        // After 800 ms in all, the held-back save has been written.
        assertEquals(0.5f, QuestSpatialPreferences.loadRadarPose(app).x, 0.001f);
        grabs.deliverDrag(radar, at(0.6f, 1.4f, 1.2f));
        idle(100);
        // A second drag within the new window is not saved yet.
        assertEquals(0.5f, QuestSpatialPreferences.loadRadarPose(app).x, 0.001f);

        // Leaving the app saves what the throttle held back; the next start puts it there.
        started.stopAll();
        ShadowQuestSpatialActivity.reset();
        startWorkspace();
        // The new start places the radar from the stored pose, height included.
        assertEquals(0.6f, pose(QuestSpatialRadarView.class).getT().getX(), 0.001f);
        assertEquals(1.4f, pose(QuestSpatialRadarView.class).getT().getY(), 0.001f);
    }
}
