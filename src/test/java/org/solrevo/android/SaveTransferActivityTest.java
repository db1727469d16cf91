/*
 * Exercises SaveTransferActivity end to end on real files: listing saves, importing several picked
 * documents at once, and exporting the selected save, including after the activity is recreated
 * while the picker is open. Saves live in the app's files directory under SolreVo/vanillatd, and
 * picked documents live in a cache directory that TestDocuments maps to document URIs. Each picker
 * result is fed back through Robolectric, and the outcome is read from the result dialog and by
 * comparing file bytes. row waits for a list entry by its two-line text and returns it so the test
 * can click it to select that save.
 */
package org.solrevo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.solrevo.host.ShadowSaveTransferActivity;

@RunWith(RobolectricTestRunner.class)
public class SaveTransferActivityTest {
    private SaveTransferActivity activity;

    /**
     * Polls until the list shows an entry whose text is the title, a newline and the formatted
     * faction, scenario and file detail.
     */
    private TextView row(String title, String faction, int scenario, String file) throws InterruptedException {
        View screen = activity.getWindow().getDecorView();
        return TestViews.await(() -> TestViews.withText(screen,
                title + "\n" + activity.getString(R.string.save_transfer_detail, faction, scenario, file)));
    }

    private AlertDialog result(int title) throws InterruptedException {
        return TestViews.awaitDialog(activity.getString(title));
    }

    @Test
    public void listsImportsAndExportsSaves() throws Exception {
        // The saves directory the activity lists and imports into.
        File saves = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SolreVo/vanillatd");
        saves.mkdirs();
        ShadowSaveTransferActivity.writeSave(new File(saves, "SAVEGAME.000"), "Harbour", 3, "gdi");
        // A file in a save slot that is not a valid save, to check how the list shows damaged
        // slots.
        Files.write(new File(saves, "SAVEGAME.001").toPath(), "damaged".getBytes("UTF-8"));
        // Returns the directory whose files TestDocuments.uri hands out as picked documents.
        File picked = TestDocuments.install(new File(RuntimeEnvironment.getApplication().getCacheDir(), "docs"));
        ShadowSaveTransferActivity.writeSave(new File(picked, "bridge.sav"), "Bridge", 5, "nod");
        ShadowSaveTransferActivity.writeSave(new File(picked, "valley.sav"), "Valley", 7, "gdi");
        Files.write(new File(picked, "notes.txt").toPath(), "not a save".getBytes("UTF-8"));

        ActivityController<SaveTransferActivity> controller =
                Robolectric.buildActivity(SaveTransferActivity.class).setup();
        activity = controller.get();
        row("Harbour", "gdi", 3, "SAVEGAME.000");
        View screen = activity.getWindow().getDecorView();
        // The damaged slot is listed by file name as invalid, and its entry is disabled.
        assertFalse(TestViews.withText(screen, activity.getString(R.string.save_transfer_invalid) + "\n"
                + activity.getString(R.string.save_transfer_invalid_detail, "SAVEGAME.001")).isEnabled());
        // The count includes only the one valid save.
        assertNotNull(TestViews.withText(screen, activity.getString(R.string.save_transfer_count, 1)));

        // Several files at once go into the first free slots; a file that is no save is named.
        TestViews.withText(screen, activity.getString(R.string.save_transfer_import)).performClick();
        // The import picker must allow choosing more than one document.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Picked in the order bridge, notes, valley. Slots 000 and 001 are occupied (001 by the
        // damaged file), so the two valid saves land in 002 and 003 and notes.txt is reported as
        // incompatible.
        ClipData clip = ClipData.newRawUri("saves", TestDocuments.uri("bridge.sav"));
        clip.addItem(new ClipData.Item(TestDocuments.uri("notes.txt")));
        clip.addItem(new ClipData.Item(TestDocuments.uri("valley.sav")));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, chosen);
        AlertDialog summary = result(R.string.save_transfer_import_title);
        assertEquals(activity.getString(R.string.save_transfer_import_count, 2)
                        + activity.getString(R.string.save_transfer_not_imported,
                                "notes.txt: " + activity.getString(R.string.save_transfer_incompatible)),
                ((TextView) summary.findViewById(android.R.id.message)).getText().toString());
        row("Bridge", "nod", 5, "SAVEGAME.002");
        row("Valley", "gdi", 7, "SAVEGAME.003");
        // The temporary import file must be gone once the import finishes.
        assertFalse(new File(saves, ".savegame.importing").exists());

        // Export the selected save to the document the user picks, under the name the code builds.
        row("Harbour", "gdi", 3, "SAVEGAME.000").performClick();
        TestViews.withText(activity.getWindow().getDecorView(),
                activity.getString(R.string.save_transfer_export)).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The suggested name is built from the faction in upper case (GDI), the title, the mission
        // number 3 and slot 000, with the .cncsave extension.
        assertEquals("CNC-GDI-Harbour-Mission-3-Slot-000.cncsave", picker.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(TestDocuments.uri("exported.cncsave")));
        AlertDialog exported = result(R.string.save_transfer_export_title);
        assertEquals(activity.getString(R.string.save_transfer_export_success),
                ((TextView) exported.findViewById(android.R.id.message)).getText().toString());
        // The exported document must be a byte-for-byte copy of the slot file.
        assertArrayEquals(Files.readAllBytes(new File(saves, "SAVEGAME.000").toPath()),
                Files.readAllBytes(new File(picked, "exported.cncsave").toPath()));

        // The device rotates while the picker is open; the new screen exports the selected save.
        exported.dismiss();
        row("Valley", "gdi", 7, "SAVEGAME.003").performClick();
        TestViews.withText(activity.getWindow().getDecorView(),
                activity.getString(R.string.save_transfer_export)).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Recreating the activity before the picker's result arrives checks that the new instance
        // still exports the save selected earlier, SAVEGAME.003 rather than the first one.
        activity = controller.recreate().get();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(TestDocuments.uri("rotated.cncsave")));
        assertEquals(activity.getString(R.string.save_transfer_export_success),
                ((TextView) result(R.string.save_transfer_export_title).findViewById(android.R.id.message)).getText().toString());
        assertArrayEquals(Files.readAllBytes(new File(saves, "SAVEGAME.003").toPath()),
                Files.readAllBytes(new File(picked, "rotated.cncsave").toPath()));
        controller.destroy();
    }
}
