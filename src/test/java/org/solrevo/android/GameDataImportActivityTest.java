/*
 * UI tests for GameDataImportActivity under Robolectric. Before each test, three disc images are
 * written: first and first-copy with identical zeroed bytes, and second differing in its first
 * byte. The cache directory is registered with 1 << 20 blocks, all free and available. Tests pick
 * images through the shadowed document picker, press Install, and read the outcome from the dialog
 * titled as expected. They cover a finished install that launches the game, a refused repeat of
 * one file, two images of the same disc, too little space, a revoked read grant, and the language
 * button.
 */
package org.solrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GameDataImportActivityTest {
    private ActivityController<GameDataImportActivity> controller;
    private GameDataImportActivity activity;

    @Before
    public void discs() throws Exception {
        // The images go into the folder that TestDocuments.install returns, and TestDocuments.uri
        // later names them by file name.
        File folder = TestDocuments.install(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picker"));
        Files.write(new File(folder, "first.iso").toPath(), new byte[300 * 1024]);
        byte[] second = new byte[200 * 1024];
        // One changed byte makes second.iso a different image from the two zeroed ones.
        second[0] = 2;
        Files.write(new File(folder, "second.iso").toPath(), second);
        // first-copy.iso has the same bytes as first.iso under a different name.
        Files.write(new File(folder, "first-copy.iso").toPath(), new byte[300 * 1024]);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir(), 1 << 20, 1 << 20, 1 << 20);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views can be found.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(GameDataImportActivity.class, intent).setup();
        activity = controller.get();
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Clicks the labelled button, checks that it asked for ACTION_OPEN_DOCUMENT, and answers that
     * request with the named document.
     */
    private void pick(int button, String document) {
        TestViews.withText(screen(), activity.getString(button)).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, TestDocuments.picked(TestDocuments.uri(document)));
    }

    /**
     * Finds a dialog by its title text, waiting for it to appear.
     */
    private AlertDialog awaitDialog(int title) throws InterruptedException {
        return TestViews.awaitDialog(activity.getString(title));
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void importsBothDiscsAndStartsTheGame() throws Exception {
        start(new Intent());
        pick(R.string.import_select_first, "first.iso");
        pick(R.string.import_select_second, "second.iso");
        TextView install = TestViews.withText(screen(), activity.getString(R.string.import_install));
        // The second slot's label shows the picked file name.
        assertTrue(TestViews.withText(screen(), activity.getString(R.string.import_selected_second, "second.iso")) != null);
        assertTrue(install.isEnabled());
        install.performClick();

        AlertDialog done = awaitDialog(R.string.import_complete_title);
        assertTrue(AndroidGameData.isInstalled(activity));
        // The game-data-import staging folder in the cache is gone after a successful install.
        assertFalse(new File(activity.getCacheDir(), "game-data-import").exists());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The game launch from the OK button only shows after the main looper has run its pending
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(SolreVoActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The game takes the flat lease the importer requested.
        ActivityController<SolreVoActivity> flat = Robolectric.buildActivity(SolreVoActivity.class, game).setup();
        assertFalse(flat.get().isFinishing());
        flat.pause().stop().destroy();
        controller.destroy();

        // With the data in place, a caller from the spatial launcher gets its result at once.
        start(new Intent().putExtra(GameDataImportActivity.EXTRA_RETURN_TO_SPATIAL, true));
        // Setup alone finishes the activity with RESULT_OK; no screen interaction is needed.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        controller.destroy();
    }

    @Test
    public void refusesTheSameDiscTwiceAndShowsTheInstallersAndSpaceErrors() throws Exception {
        start(new Intent());
        pick(R.string.import_select_first, "first.iso");
        // Picking first.iso for both slots is refused at once with an alert, and Install stays
        // disabled.
        pick(R.string.import_select_second, "first.iso");
        assertEquals(activity.getString(R.string.import_error_same_iso), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(TestViews.withText(screen(), activity.getString(R.string.import_install)).isEnabled());

        // Two images of one disc reach the installer, which asks for one of each.
        pick(R.string.import_select_second, "first-copy.iso");
        TestViews.withText(screen(), activity.getString(R.string.import_install)).performClick();
        assertEquals(activity.getString(R.string.import_native_need_both_sides),
                message(awaitDialog(R.string.import_error_title)));
        assertFalse(AndroidGameData.isInstalled(activity));

        // Too little room to stage the copies stops before copying.
        ShadowStatFs.registerStats(activity.getCacheDir(), 100, 10, 10);
        TestViews.withText(screen(), activity.getString(R.string.import_install)).performClick();
        // The space error states its sizes in GiB.
        assertTrue(message(awaitDialog(R.string.import_error_title)).contains("GiB"));
        controller.destroy();
    }

    @Test
    public void asksAgainForADiscWhoseReadGrantWasRevoked() throws Exception {
        start(new Intent());
        pick(R.string.import_select_first, "first.iso");
        pick(R.string.import_select_second, "second.iso");
        // Reading second.iso now throws SecurityException, and the permission error names that
        // file.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(TestDocuments.uri("second.iso"), () -> {
            throw new SecurityException("revoked");
        });
        TestViews.withText(screen(), activity.getString(R.string.import_install)).performClick();
        assertEquals(activity.getString(R.string.import_error_permission, "second.iso"),
                message(awaitDialog(R.string.import_error_title)));
        controller.destroy();
    }

    @Test
    public void languageButtonCyclesAndRecreatesTheScreen() {
        start(new Intent());
        // The button starts labelled for the system language; one press switches to German and
        // recreates the activity.
        TestViews.withText(screen(), activity.getString(R.string.language_system)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation replaces the activity instance, so it is fetched again from the controller.
        activity = controller.get();
        assertEquals(LanguagePreferences.GERMAN, LanguagePreferences.get(activity));
        // The button's own label follows the new language.
        assertTrue(TestViews.withText(screen(), "Sprache: Deutsch") != null);
        controller.destroy();
    }
}
