/*
 * Launches SolreVoActivity in flat mode for each test and checks, through the Engine's recorded
 * state, that the overlay buttons, the diagnostics dialog, the tactical dialog, the multiplayer
 * menu, the language switch and the art-pack extraction each reach the engine or files as
 * expected. The activity is built without window focus; the multiplayer tests grant it explicitly.
 * Teardown destroys the activity unless a test has already done so. click and idle are shared
 * helpers: click finds a view by its localized label, and idle advances the main looper's clock so
 * posted and delayed work runs.
 */
package org.solrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLInputDiagnostics;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.solrevo.host.Engine;

@RunWith(RobolectricTestRunner.class)
public class SolreVoActivityTest {
    private ActivityController<SolreVoActivity> controller;
    private SolreVoActivity activity;
    private View root;

    @Before
    public void startFlatGame() {
        controller = Robolectric.buildActivity(SolreVoActivity.class).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
    }

    @After
    public void stopGame() {
        // The destroy test tears the activity down itself, so teardown skips it then.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private void click(int label) {
        TestViews.withText(root, activity.getString(label)).performClick();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void flatGameOverlayButtonsReachTheEngine() {
        assertTrue(Engine.isRunning());
        click(R.string.quest_back_label);
        // The overlay Back button sends key 111, Android's Escape keycode, as a down and an up
        // event.
        assertEquals(Arrays.asList("down 111", "up 111"), Engine.keys);

        click(R.string.quest_pan_label);
        // Pan mode turns on in the engine, and the button's label switches to its active text.
        assertTrue(Engine.handPanMode());
        assertNotNull(TestViews.withText(root, activity.getString(R.string.quest_pan_label_active)));

        click(R.string.quest_saves_label);
        // The Saves button starts SaveTransferActivity.
        assertEquals(SaveTransferActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second launch while the engine lease is held is refused and finishes at once.
        ActivityController<SolreVoActivity> duplicate =
                Robolectric.buildActivity(SolreVoActivity.class).setup();
        // The duplicate finishes at once, while the first activity and the engine keep running.
        assertTrue(duplicate.get().isFinishing());
        duplicate.destroy();
        assertFalse(activity.isFinishing());
        assertTrue(Engine.isRunning());

        // The system Back key leaves the flat game; it is not the engine's Escape.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // Still only the overlay's two key events: the system Back key was not passed on to the
        // engine.
        assertEquals(2, Engine.keys.size());
    }

    @Test
    public void diagnosticsRecordInputAndExportTheLog() throws Exception {
        click(R.string.quest_diagnostics_label);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) TestViews.withText(dialog.getWindow().getDecorView(),
                activity.getString(R.string.diagnostics_vehicle_trace))).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming posts work to the main looper, so a short idle applies it before the checks.
        idle(10);
        assertTrue(SDLInputDiagnostics.isEnabled());
        assertNotNull(TestViews.withText(root, activity.getString(R.string.quest_diagnostics_label_active)));

        // GameDiagnostics passes the switches to the engine once a second, then drains its records.
        TestViews.await(Engine::diagnosticsEnabled);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        // Real time, so that more than one of the once-a-second passes runs and drains the Escape
        // key record into the log.
        Thread.sleep(1500);

        click(R.string.quest_diagnostics_label_active);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(10);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).startsWith("td-input-"));
        Uri document = Uri.parse("content://documents/log.txt");
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // Captures whatever the activity writes to the picked document URI.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, exported);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // The export is written asynchronously, so the test waits until the log holds the key
        // marker.
        String log = TestViews.await(() -> exported.toString().contains("marker key down 111")
                ? exported.toString() : null);
        // The log holds both the raw key event (keyCode=111) and the marker for the same key.
        assertTrue(log, log.contains("keyCode=111"));
        assertTrue(log, log.contains("marker key down 111"));
        assertTrue(Engine.vehicleTracing());
        String exportedToast = activity.getString(R.string.quest_diagnostics_exported);
        TestViews.await(() -> exportedToast.equals(ShadowToast.getTextOfLatestToast()));

        click(R.string.quest_diagnostics_label_active);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertFalse(SDLInputDiagnostics.isEnabled());
    }

    @Test
    public void tacticalDialogQueuesGroupsAndCommands() {
        Engine.select(new Engine.Selected(1, "Tank", 80, 100, 1), new Engine.Selected(3, "Rifleman", 50, 50, 1));
        click(R.string.tactical_mobile_open);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestViews.withText(dialog, activity.getString(R.string.tactical_group_assign)).performClick();
        // A group entry reads its number, a newline and its unit count, or the empty label.
        // Assigning the two selected units to group 3 stores them under engine index 2.
        TestViews.withText(dialog, "3\n" + activity.getString(R.string.tactical_group_empty)).performClick();
        assertEquals(2, Engine.groupCount(2));
        assertEquals(activity.getString(R.string.tactical_group_assigned, 3), ShadowToast.getTextOfLatestToast());
        // Assigning closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Engine.select();
        click(R.string.tactical_mobile_open);
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Without a selection, assigning and the selection's commands are off; groups still select.
        assertFalse(TestViews.withText(dialog, activity.getString(R.string.tactical_stop)).isEnabled());
        // Group 3 now reads "3\n2", because it holds two units.
        TestViews.withText(dialog, "3\n2").performClick();
        TestViews.withText(dialog, "4\n" + activity.getString(R.string.tactical_group_empty)).performClick();
        // The engine records each queued command as text; the test checks the exact sequence.
        assertEquals(Arrays.asList("3:2", "1:2"), Engine.commands);
        assertEquals(activity.getString(R.string.tactical_group_selected, 3), ShadowToast.getTextOfLatestToast());

        click(R.string.tactical_mobile_open);
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestViews.withText(dialog, activity.getString(R.string.tactical_stop)).performClick();
        // Stop is queued as the third command.
        assertEquals("10:0", Engine.commands.get(2));
        assertEquals(activity.getString(R.string.tactical_command_queued, activity.getString(R.string.tactical_stop)),
                ShadowToast.getTextOfLatestToast());

        // Without a running mission only a hint shows.
        Engine.setMissionActive(false);
        Dialog last = ShadowDialog.getLatestDialog();
        click(R.string.tactical_mobile_open);
        // No new dialog is shown while no mission runs.
        assertEquals(last, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.tactical_mobile_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiplayerChoiceReachesTheEngineOnceTheWindowHasFocus() {
        Engine.openMultiplayerDialog();
        idle(10);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(500);
        // A choice made before the window has focus is held back.
        assertTrue(Engine.multiplayerChoices.isEmpty());
        controller.windowFocusChanged(true);
        idle(500);
        // Once focus arrives, the held choice is delivered: item 0 reaches the engine as 2.
        assertEquals(Arrays.asList(2), Engine.multiplayerChoices);

        Engine.openMultiplayerDialog();
        idle(10);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle(500);
        Engine.openMultiplayerDialog();
        idle(10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(500);
        // Item 3 arrives as 1, and the negative button as 0.
        assertEquals(Arrays.asList(2, 1, 0), Engine.multiplayerChoices);
    }

    @Test
    public void multiplayerDialogOpenAtDestroyCancelsBeforeTheEngineStops() {
        Engine.openMultiplayerDialog();
        idle(10);
        controller.windowFocusChanged(true);
        controller.pause().stop().destroy();
        // Destroying the activity with the menu still open delivers a cancel (0) first.
        assertEquals(Arrays.asList(0), Engine.multiplayerChoices);
    }

    @Test
    public void languageFromTheEngineRelabelsTheControls() {
        SolreVoActivity.persistLanguagePreferenceFromNative(LanguagePreferences.GERMAN);
        idle(10);
        // The language chosen by the engine is stored as the activity's preference.
        assertEquals(LanguagePreferences.GERMAN, LanguagePreferences.get(activity));
        assertNotNull(TestViews.withText(root, "Zurück"));
        assertNull(TestViews.withText(root, "Back"));
        View tactical = TestViews.withText(root, "Taktiksteuerung");
        // The content description is relabeled along with the text.
        assertEquals("Taktiksteuerung", tactical.getContentDescription().toString());
        assertNull(TestViews.withText(root, "Tactical controls"));
    }

    @Test
    public void modernArtPackIsVerifiedAndExtractedBeforeTheGameStarts() throws Exception {
        // Setup has already extracted the packaged art into the files directory.
        File art = new File(activity.getFilesDir(), "ModernArt/units/buggy/buggy-atlas-4x.png");
        byte[] packaged;
        try (java.io.InputStream in = activity.getAssets().open("ModernArt/units/buggy/buggy-atlas-4x.png")) {
            packaged = in.readAllBytes();
        }
        assertTrue(Arrays.equals(packaged, Files.readAllBytes(art.toPath())));
        // The manifest written alongside the extracted files is what later verification checks
        // against.
        assertTrue(new File(activity.getFilesDir(), "ModernArt/.asset-manifest.sha256").isFile());

        // A damaged installation fails verification and is extracted again.
        Files.write(art.toPath(), new byte[] {1, 2, 3});
        // After the file is corrupted, ensureAvailable still reports success and restores the
        // packaged bytes.
        assertTrue(ModernArtAssets.ensureAvailable(activity));
        assertTrue(Arrays.equals(packaged, Files.readAllBytes(art.toPath())));
    }
}
