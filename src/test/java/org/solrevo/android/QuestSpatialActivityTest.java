/*
 * Drives the spatial launcher through Robolectric the way the device would. Each test starts
 * QuestSpatialActivity and lets TestViews.Started start whatever it asks for, mostly the
 * SolreVoActivity that hosts the game panel. It then clicks views found by the text of their
 * string resources and idles the looper so timers fire. Assertions read the host doubles Engine,
 * SdlEngineLease, GameDataFiles and ShadowQuestSpatialActivity through static calls, so their
 * state outlives any one activity. For that reason resetEngine runs both before and after each
 * test, and stopAll separates the phases that start the launcher again.
 */
package org.solrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solrevo.android.TestViews.idle;
import static org.solrevo.android.TestViews.panelOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import com.meta.spatial.core.Entity;
import com.meta.spatial.core.Quaternion;
import com.meta.spatial.isdk.IsdkSystem;
import com.meta.spatial.runtime.PointerEvent;
import com.meta.spatial.runtime.PointerEventType;
import com.meta.spatial.toolkit.Controller;
import com.meta.spatial.vr.LocomotionSystem;

import java.io.File;
import java.util.Arrays;

import kotlin.jvm.internal.Reflection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.solrevo.host.Engine;
import org.solrevo.host.GameDataFiles;
import org.solrevo.host.ShadowQuestSpatialActivity;

/** The spatial launcher's jobs, started as the device starts the launcher. */
@RunWith(RobolectricTestRunner.class)
public class QuestSpatialActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Keeps the activities it starts so that stopAll and stopLast can end them, both between
     * phases of a test and in resetEngine.
     */
    private final TestViews.Started started = new TestViews.Started();
    /**
     * The launcher of the current phase; each startLauncher replaces it.
     */
    private QuestSpatialActivity spatial;
    /**
     * Decor view of the launcher window; all text lookups search this tree, which also holds the
     * game panel and the toolbar.
     */
    private View root;

    /** A fresh engine and no lease, as in a new process (Robolectric calls no custom @Resetter). */
    @Before
    @After
    public void resetEngine() {
        // Activities end before the shadow state is cleared, so the next test starts with nothing
        // running and fresh shared state.
        started.stopAll();
        ShadowQuestSpatialActivity.reset();
    }

    private void startLauncher() {
        // Started with no intent, as the device starts the launcher; root must be refreshed with
        // it, since the old tree belongs to a stopped activity.
        spatial = started.start(QuestSpatialActivity.class, null);
        root = spatial.getWindow().getDecorView();
    }

    private <T extends Activity> T startStarted(Activity from, Class<T> type) {
        // Starts the activity that from asked for, as the device would, and hands it back typed; a
        // test fails here if the request was for another class.
        return started.startStarted(from, type);
    }

    /** Installed game data, the spatial game started and its panel hosting SolreVoActivity. */
    private SolreVoActivity startSpatialGame() throws Exception {
        // Data goes in before the launcher starts, so it skips the import screen and asks for the
        // game panel at once.
        GameDataFiles.install(app);
        startLauncher();
        return startStarted(spatial, SolreVoActivity.class);
    }

    private View text(int resource) {
        // These three helpers resolve a resource to its displayed string and act on the view in
        // root whose text matches it.
        return TestViews.withText(root, app.getString(resource));
    }

    private boolean shown(int resource) {
        return TestViews.shown(root, app.getString(resource));
    }

    private void click(int resource) {
        TestViews.click(root, app.getString(resource));
    }

    private static float centerY(View panel) {
        // Panels are placed by translationY, so it is added to the laid-out top; top 100,
        // translationY 20 and height 60 give a centre of 150.
        return panel.getTop() + panel.getTranslationY() + panel.getHeight() / 2f;
    }

    private void assertFlatGameStarted(Activity from) {
        // The flat game counts as started only when the requested SolreVoActivity is not hosted in
        // a panel, the engine runs, no spatial run holds the lease, and a valid generation was
        // issued.
        SolreVoActivity flat = startStarted(from, SolreVoActivity.class);
        assertFalse(flat.isQuestSpatialHostedPanel());
        assertTrue(Engine.isRunning());
        assertFalse(SdlEngineLease.isCurrentSpatialRunning());
        assertTrue(SdlEngineLease.currentGeneration() != SdlEngineLease.INVALID_GENERATION);
    }

    private static void deleteFiles(File file) {
        // Depth-first, children before their directory, because File.delete fails on a directory
        // that is not empty; failures are ignored.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteFiles(child);
        file.delete();
    }

    @Test
    public void s1LauncherWithoutGameDataImportsPlaysFlatOrStays() throws Exception {
        startLauncher();
        assertTrue(shown(R.string.quest_spatial_title));
        assertTrue(shown(R.string.quest_spatial_import_required));

        // Close on the import screen does not finish the launcher; it only leaves the import
        // choice on screen.
        click(R.string.quest_spatial_close);
        assertFalse(spatial.isFinishing());
        assertTrue(shown(R.string.quest_spatial_import));

        click(R.string.quest_spatial_import);
        // The importer is started for a result, with the return-to-spatial extra set, so its
        // answer comes back to this launcher.
        ShadowActivity.IntentForResult importer = shadowOf(spatial).getNextStartedActivityForResult();
        assertEquals(GameDataImportActivity.class.getName(), importer.intent.getComponent().getClassName());
        assertTrue(importer.intent.getBooleanExtra("org.solrevo.android.RETURN_TO_SPATIAL", false));
        // The importer installed the data and returns: the spatial game starts in its panel.
        GameDataFiles.install(app);
        // Data is installed before the OK result is delivered, so the launcher finds it when
        // handling the result; idle(0) then runs the work the result queued.
        shadowOf(spatial).receiveResult(importer.intent, Activity.RESULT_OK, null);
        idle(0);
        assertTrue(startStarted(spatial, SolreVoActivity.class).isQuestSpatialHostedPanel());
        started.stopAll();

        // Flat, once the data is there, plays the flat game in place of the launcher.
        deleteFiles(new File(app.getFilesDir(), "SolreVo"));
        startLauncher();
        // The launcher came up without data, so the import screen and its Flat button show;
        // installing only now means the click meets installed data.
        GameDataFiles.install(app);
        click(R.string.quest_spatial_flat);
        assertTrue(spatial.isFinishing());
        assertFlatGameStarted(spatial);
    }

    @Test
    public void s2InstalledGameDataShowsSplashThenGameToolbarAndInstructions() throws Exception {
        GameDataFiles.install(app);
        startLauncher();
        // The first shown image is the splash; its panel is kept so that its removal can be
        // checked later.
        View splash = panelOf(findShownImage(root));
        assertFalse(shown(R.string.quest_spatial_title));

        SolreVoActivity game = startStarted(spatial, SolreVoActivity.class);
        assertTrue(game.isQuestSpatialHostedPanel());
        // Waiting the splash minimum plus 100 ms gives the splash time to be detached once the
        // game panel is there.
        idle(QuestSpatialSplashController.MIN_VISIBLE_MILLIS + 100);
        assertNull(splash.getParent());
        View gamePanel = panelOf(TestViews.withText(root, "SolreVoActivity"));
        assertTrue(gamePanel.isShown());
        assertTrue(shown(R.string.quest_back_label));
        // A larger centre Y means lower on screen, so the Back toolbar sits below the game panel.
        assertTrue(centerY(panelOf(text(R.string.quest_back_label))) > centerY(gamePanel));

        idle(1000);
        assertTrue(shown(R.string.quest_instructions_title));
    }

    private static View findShownImage(View view) {
        // Pre-order depth-first search; isShown also needs every ancestor visible, and null comes
        // back when no image qualifies.
        if (view instanceof ImageView && view.isShown()) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShownImage(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void s3ToolbarButtonsReachTheirTargetsAndTheToolbarHidesByMode() throws Exception {
        // The table was moved to the right in an earlier session.
        QuestSpatialPreferences.savePose(app, new QuestSpatialPreferences.PoseState(
                0.4f, 1.15f, 1.4f, new Quaternion(), 1f));
        // Because the pose with x 0.4 was saved before start, the launcher restores it and the
        // game panel comes up shifted right.
        SolreVoActivity game = startSpatialGame();
        // 2.5 s lets the instructions appear, so that their close button can be clicked.
        idle(2500);
        click(R.string.quest_instructions_close);
        View gamePanel = panelOf(TestViews.withText(root, "SolreVoActivity"));
        assertTrue(gamePanel.getTranslationX() > 0f);

        click(R.string.quest_back_label);
        // Back reaches the engine as one key press and release of the same code.
        assertEquals(Arrays.asList("down 111", "up 111"), Engine.keys);
        click(R.string.quest_reset_label);
        idle(200);
        assertEquals(0f, gamePanel.getTranslationX(), 0.5f);
        // Reset both moves the panel back within 200 ms and stores x 0 in the saved pose.
        assertEquals(0f, QuestSpatialPreferences.loadPose(app).x, 0.001f);
        click(R.string.quest_base_label);
        assertEquals(1, Engine.baseCenterRequests);
        // With accessibility on and no mission running, Base sends no request (the count stays 1)
        // but announces the unavailable text instead; mission and accessibility are restored for
        // the clicks that follow.
        AccessibilityManager accessibility = app.getSystemService(AccessibilityManager.class);
        shadowOf(accessibility).setEnabled(true);
        Engine.setMissionActive(false);
        text(R.string.quest_base_label).performClick();
        Engine.setMissionActive(true);
        assertEquals(1, Engine.baseCenterRequests);
        assertTrue(shadowOf(accessibility).getSentAccessibilityEvents().stream().anyMatch(event ->
                event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT
                        && event.getText().toString().contains(app.getString(R.string.quest_base_unavailable))));
        shadowOf(accessibility).setEnabled(false);
        click(R.string.quest_pan_label);
        // Pan toggles hand pan mode in the engine, and the toolbar switches to the active label.
        assertTrue(Engine.handPanMode());
        assertTrue(shown(R.string.quest_pan_label_active));
        click(R.string.quest_saves_label);
        assertEquals(SaveTransferActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // UI opens the settings; while panels are arranged it finishes arranging instead.
        LocomotionSystem locomotion = (LocomotionSystem) spatial.getSystemManager()
                .tryFindSystem(Reflection.getOrCreateKotlinClass(LocomotionSystem.class));
        click(R.string.quest_ui_label);
        click(R.string.quest_arrange_start);
        assertFalse(locomotion.getLocomotionEnabled());
        click(R.string.quest_arrange_finish);
        assertTrue(locomotion.getLocomotionEnabled());
        click(R.string.quest_ui_label);
        assertTrue(shown(R.string.quest_toolbar_settings_title));
        click(R.string.quest_toolbar_mode_always);
        // In Always mode the toolbar survives 8 s with no pointing; Hidden removes it at once;
        // Auto shows it and hides it within 7.1 s.
        idle(8000);
        assertTrue(shown(R.string.quest_back_label));
        click(R.string.quest_toolbar_mode_hidden);
        assertFalse(shown(R.string.quest_back_label));
        click(R.string.quest_toolbar_mode_auto);
        click(R.string.quest_instructions_close);
        assertTrue(shown(R.string.quest_back_label));
        idle(7100);
        assertFalse(shown(R.string.quest_back_label));

        // Pointing shows it again: 4 s after a controller, 7 s after a hand.
        IsdkSystem input = (IsdkSystem) spatial.getSystemManager()
                .tryFindSystem(Reflection.getOrCreateKotlinClass(IsdkSystem.class));
        // An entity with a Controller component is taken as a controller; the bare entity below is
        // taken as a hand, hence its longer 7 s wait.
        input.deliver(new PointerEvent(PointerEventType.Hover.getId(), 0,
                Entity.create(new Controller()), null));
        idle(0);
        assertTrue(shown(R.string.quest_back_label));
        idle(4100);
        assertFalse(shown(R.string.quest_back_label));
        input.deliver(new PointerEvent(PointerEventType.Hover.getId(), 0, Entity.create(), null));
        idle(4100);
        assertTrue(shown(R.string.quest_back_label));
        idle(3000);
        assertFalse(shown(R.string.quest_back_label));

        // Flat hands the game over: the panels go and the game panel's activity is asked to finish.
        click(R.string.quest_ui_label);
        click(R.string.quest_instructions_close);
        // A hand hover brings the toolbar back so that Flat can be clicked.
        input.deliver(new PointerEvent(PointerEventType.Hover.getId(), 0, Entity.create(), null));
        idle(0);
        click(R.string.quest_flat_label);
        // 300 ms lets the panels be removed before their detachment is checked.
        idle(300);
        assertNull(gamePanel.getParent());
        assertTrue(game.isFinishing());
    }

    @Test
    public void s12BackExitQuitAndPanelFailureLeaveTheSpatialWorkspace() throws Exception {
        // Back in the game panel asks for the flat game (the EXIT broadcast); it starts once the
        // panel's activity has finished and its spatial lease is released.
        SolreVoActivity game = startSpatialGame();
        idle(1500);
        // Back only finishes the panel's activity; the launcher waits for that activity to stop
        // and release its lease.
        game.onBackPressed();
        idle(300);
        assertTrue(game.isFinishing());
        assertFalse(spatial.isFinishing());
        started.stopLast();
        // Polls at most 100 rounds, each sleeping 10 ms of real time and idling 10 ms of looper
        // time, so the wait has no fixed length and the assertion after it fails if the launcher
        // never finishes.
        for (int i = 0; i < 100 && !spatial.isFinishing(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(spatial.isFinishing());
        assertFlatGameStarted(spatial);
        started.stopAll();

        // Exit Game ends the game panel's activity, whose QUIT broadcast ends the spatial task.
        startLauncher();
        startStarted(spatial, SolreVoActivity.class);
        // Stopping the game activity without Back is the Exit Game path, which finishes the
        // launcher.
        started.stopLast();
        idle(0);
        assertTrue(spatial.isFinishing());
        started.stopAll();

        // The game panel cannot be set up (its activity is not there): the flat game starts.
        ComponentName gameActivity = new ComponentName(app, SolreVoActivity.class);
        // With the activity removed, the launcher cannot set up the game panel; idle(100) lets it
        // try, and the activity is put back before assertFlatGameStarted starts SolreVoActivity.
        ActivityInfo info = shadowOf(app.getPackageManager()).removeActivity(gameActivity);
        startLauncher();
        idle(100);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        assertTrue(spatial.isFinishing());
        assertFlatGameStarted(spatial);
    }
}
