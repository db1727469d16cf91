/*
 * Lets the user import save files through the system document picker and export them, keeping them
 * as SAVEGAME.NNN files in a private save directory. One background executor runs listing, import
 * and export in the order they are submitted. Each task posts its outcome back with runOnUiThread,
 * where canUpdateUi drops it once the activity is finishing or destroyed. An import streams each
 * picked URI into a staging file, checks it through the native bridge, and lets native code commit
 * it to the first free slot, rescanning when that slot turns out to be taken. An export rechecks
 * the selected save natively and streams it to a newly created document, while the selection, the
 * busy flag and the progress dialog together decide which buttons are enabled.
 */
package org.solrevo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SaveTransferActivity extends Activity
{
    private static final String TAG = "SaveTransfer";
    /**
     * Upper limit of 128 MiB (134,217,728 bytes). It is checked against the size a provider
     * reports, against the bytes actually copied in either direction, and against file length
     * before native inspection.
     */
    private static final long MAXIMUM_SAVE_BYTES = 128L * 1024L * 1024L;
    /**
     * Each copy allocates its own 256 KiB buffer, which is separate from the buffering done by the
     * BufferedInput/OutputStream wrappers.
     */
    private static final int COPY_BUFFER_BYTES = 256 * 1024;
    /**
     * Only the first 64 items of a multi-select are considered, and any extra items are dropped
     * without a message.
     */
    private static final int MAXIMUM_IMPORT_SELECTION = 64;
    /**
     * The two request codes tell the picker results apart in onActivityResult.
     */
    private static final int REQUEST_IMPORT = 4201;
    private static final int REQUEST_EXPORT = 4202;
    /**
     * This name is not 12 characters long, so manualSlot rejects it and neither listing nor
     * firstFreeSlot counts the staging file. Because the name is fixed, only one import can stage
     * at a time, which the single-thread executor guarantees.
     */
    private static final String STAGING_NAME = ".savegame.importing";
    /**
     * Bundle key holding the absolute path of the selected save.
     */
    private static final String STATE_SELECTED = "selectedSave";

    /**
     * A single worker means an import's staging file and the directory scans of a reload never run
     * concurrently.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * This list is read and replaced only on the UI thread; background tasks build a separate list
     * and hand it over through runOnUiThread.
     */
    private final List<SaveRecord> saves = new ArrayList<>();

    private TextView status;
    private LinearLayout saveList;
    private Button importButton;
    private Button exportButton;
    private Button closeButton;
    private Dialog progressDialog;
    /**
     * The currently chosen save; renderSaves and findBySlot compare it to records by slot, not by
     * identity.
     */
    private SaveRecord selected;
    private boolean nativeAvailable;
    /**
     * Set at the start of onDestroy, so callbacks still queued on the UI thread see it and skip
     * their UI work.
     */
    private volatile boolean destroyed;
    /**
     * True while controls are disabled; updateExportButton reads it.
     */
    private boolean busy;

    @Override protected void attachBaseContext(Context base)
    {
        // Every getString in this activity resolves through the context returned by
        // LanguagePreferences.wrap.
        super.attachBaseContext(LanguagePreferences.wrap(base));
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // If loading fails, nativeAvailable stays false, which keeps import and export
            // disabled and makes inspectRecord mark every file invalid.
            ensureNativeLibrariesLoaded();
            nativeAvailable = true;
        }
        catch (UnsatisfiedLinkError error)
        {
            nativeAvailable = false;
            Log.e(TAG, "Native save bridge is unavailable", error);
        }
        // The selected save outlives recreation (rotation or process death) while the export picker
        // is open, so the result exports it. The reload below swaps in its inspected record by slot.
        String kept = savedInstanceState == null ? null : savedInstanceState.getString(STATE_SELECTED);
        if (kept != null)
            selected = SaveRecord.valid(new File(kept), manualSlot(new File(kept).getName()), "", 0, "");
        // The view must exist first, because reloadSaves writes to status and the buttons.
        setContentView(createView());
        reloadSaves();
    }

    @Override protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the path is stored; onCreate rebuilds a record from it.
        if (selected != null) outState.putString(STATE_SELECTED, selected.file.getAbsolutePath());
    }

    @Override protected void onDestroy()
    {
        destroyed = true;
        // shutdownNow drops queued tasks and interrupts the running one; copyUriToStaging polls
        // that interrupt between chunks.
        executor.shutdownNow();
        dismissProgress();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing; the pickers are launched without showProgress, so no
        // controls need re-enabling.
        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == REQUEST_IMPORT)
        {
            List<Uri> sources = selectedUris(data);
            if (!sources.isEmpty()) importSaves(sources);
        }
        else if (requestCode == REQUEST_EXPORT && data.getData() != null)
        {
            exportSave(data.getData());
        }
    }

    private View createView()
    {
        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the content to at least the screen height when the list is short.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(20), dp(24), dp(20));

        TextView title = new TextView(this);
        title.setText(R.string.save_transfer_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(title, matchWrap(0));

        TextView warning = new TextView(this);
        warning.setText(R.string.save_transfer_explanation);
        warning.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        warning.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(warning, matchWrap(dp(12)));

        status = new TextView(this);
        status.setText(R.string.save_transfer_loading);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        root.addView(status, matchWrap(dp(14)));

        saveList = new LinearLayout(this);
        saveList.setOrientation(LinearLayout.VERTICAL);
        root.addView(saveList, matchWrap(dp(6)));

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);

        // Click handlers are attached here; whether each button is enabled is decided later by
        // setControlsEnabled and updateExportButton.
        importButton = actionButton(R.string.save_transfer_import, view -> openImportPicker());
        exportButton = actionButton(R.string.save_transfer_export, view -> openExportPicker());
        closeButton = actionButton(R.string.save_transfer_close, view -> finish());
        actions.addView(importButton, weightedButton());
        actions.addView(exportButton, weightedButton());
        actions.addView(closeButton, weightedButton());
        root.addView(actions, matchWrap(dp(16)));

        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    private Button actionButton(int textResource, View.OnClickListener listener)
    {
        Button button = new Button(this);
        button.setText(textResource);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }

    private void reloadSaves()
    {
        // Controls stay disabled until the UI callback below has applied the new list.
        setControlsEnabled(false);
        status.setText(R.string.save_transfer_loading);
        executor.execute(() ->
        {
            List<SaveRecord> loaded = new ArrayList<>();
            try
            {
                File directory = saveDirectory();
                // The directory is created on first use. If creation fails, the exception is
                // caught below and an empty list is shown.
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException(
                        getString(R.string.save_transfer_write_error));
                // listFiles returns null when the path is not a directory or cannot be read; the
                // guard then leaves the list empty.
                File[] files = directory.listFiles();
                if (files != null) for (File file : files)
                {
                    int slot = manualSlot(file.getName());
                    // Only regular files named like SAVEGAME.NNN are listed, so the staging file
                    // and directories are skipped.
                    if (slot < 0 || !file.isFile()) continue;
                    // Native inspection of every file happens here on the worker thread, off the
                    // UI thread.
                    loaded.add(inspectRecord(file, slot));
                }
                // Two names that differ only in case give the same slot; findBySlot then picks the
                // first valid one in this order.
                Collections.sort(loaded, Comparator.comparingInt(record -> record.slot));
            }
            catch (Throwable error)
            {
                Log.e(TAG, "Unable to enumerate save games", error);
            }
            runOnUiThread(() ->
            {
                if (!canUpdateUi()) return;
                saves.clear();
                saves.addAll(loaded);
                // The selection is re-resolved to the freshly inspected record with the same slot,
                // or null if that slot is gone or now invalid.
                if (selected != null) selected = findBySlot(selected.slot);
                renderSaves();
                setControlsEnabled(true);
            });
        });
    }

    private SaveRecord inspectRecord(File file, int slot)
    {
        // Empty or oversized files never reach native code; they are still listed, but as disabled
        // invalid rows.
        if (!nativeAvailable || file.length() <= 0 || file.length() > MAXIMUM_SAVE_BYTES)
            return SaveRecord.invalid(file, slot);
        try
        {
            // Native metadata: title, scenario number, faction
            String[] metadata = nativeInspectSave(file.getAbsolutePath());
            // Anything other than exactly three strings is treated as an unreadable save.
            if (metadata == null || metadata.length != 3) return SaveRecord.invalid(file, slot);
            // A non-numeric scenario throws NumberFormatException, which the catch below turns
            // into an invalid record.
            int scenario = Integer.parseInt(metadata[1]);
            // An empty title falls back to the file name, for example SAVEGAME.003.
            String label = metadata[0].isEmpty() ? file.getName() : metadata[0];
            return SaveRecord.valid(file, slot, label, scenario, metadata[2]);
        }
        catch (RuntimeException | UnsatisfiedLinkError error)
        {
            Log.w(TAG, "Save validation failed: " + file.getName(), error);
            return SaveRecord.invalid(file, slot);
        }
    }

    private void renderSaves()
    {
        // The whole list is rebuilt on every call, including after each row click, so row state
        // always matches selected.
        saveList.removeAllViews();
        int validCount = 0;
        for (SaveRecord record : saves)
        {
            if (record.valid) validCount++;
            Button row = new Button(this);
            row.setAllCaps(false);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            String label = record.valid
                    ? record.title + "\n" + getString(R.string.save_transfer_detail,
                            record.faction, record.scenario, record.file.getName())
                    : getString(R.string.save_transfer_invalid) + "\n"
                            + getString(R.string.save_transfer_invalid_detail, record.file.getName());
            row.setText(label);
            row.setEnabled(record.valid);
            // Matching by slot lets a restored or reloaded record highlight its row even though it
            // is a different object.
            row.setSelected(selected != null && selected.slot == record.slot);
            // Opacity is 1 for the selected row, 0.86 for other valid rows and 0.48 for disabled
            // invalid rows.
            row.setAlpha(record.valid ? (row.isSelected() ? 1f : 0.86f) : 0.48f);
            row.setOnClickListener(view ->
            {
                // Each listener captures its own record; selecting one rebuilds all rows, so the
                // listeners are rebound.
                selected = record;
                renderSaves();
                updateExportButton();
            });
            saveList.addView(row, matchWrap(dp(4)));
        }
        // Only valid saves are counted, so a directory holding only invalid files shows the none
        // message.
        status.setText(validCount == 0
                ? getString(R.string.save_transfer_none)
                : getString(R.string.save_transfer_count, validCount));
        updateExportButton();
    }

    private void openImportPicker()
    {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        // Every MIME type is offered, because saves are judged by their content through native
        // inspection rather than by type.
        picker.setType("*/*");
        picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            startActivityForResult(picker, REQUEST_IMPORT);
        }
        catch (RuntimeException error)
        {
            // When no app handles the intent, startActivityForResult throws
            // ActivityNotFoundException, a RuntimeException.
            showError(getString(R.string.save_transfer_picker_error));
        }
    }

    private void openExportPicker()
    {
        if (selected == null || !selected.valid)
        {
            showError(getString(R.string.save_transfer_select_export));
            return;
        }
        Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("application/octet-stream");
        // The suggested document name comes from exportName; the user may change it in the picker.
        picker.putExtra(Intent.EXTRA_TITLE, exportName(selected));
        picker.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try
        {
            startActivityForResult(picker, REQUEST_EXPORT);
        }
        catch (RuntimeException error)
        {
            showError(getString(R.string.save_transfer_picker_error));
        }
    }

    private void importSaves(List<Uri> sources)
    {
        // showProgress disables the controls; the reloadSaves call at the end of the UI callback
        // re-enables them.
        showProgress(R.string.save_transfer_importing);
        executor.execute(() ->
        {
            int imported = 0;
            List<String> failures = new ArrayList<>();
            // Sources are processed one at a time; a failure is recorded and the remaining sources
            // are still tried.
            for (Uri source : sources)
            {
                // The name is looked up before importing so that a failure line can name the file.
                String name = displayName(source);
                try
                {
                    importOne(source);
                    imported++;
                }
                catch (Exception | UnsatisfiedLinkError error)
                {
                    Log.w(TAG, "Save import rejected: " + name, error);
                    failures.add(name + ": " + displayError(error));
                }
            }
            int finalImported = imported;
            String failureText = joinLines(failures);
            runOnUiThread(() ->
            {
                if (!canUpdateUi()) return;
                dismissProgress();
                String message = getString(R.string.save_transfer_import_count, finalImported);
                // Failure lines are appended only when at least one source failed.
                if (!failureText.isEmpty())
                    message += getString(R.string.save_transfer_not_imported, failureText);
                new AlertDialog.Builder(this)
                        .setTitle(finalImported > 0
                                ? R.string.save_transfer_import_title
                                : R.string.save_transfer_import_failed_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.save_transfer_ok, null)
                        .show();
                // Reloading refreshes the list with the new slots and re-enables the controls once
                // it finishes.
                reloadSaves();
            });
        });
    }

    private void importOne(Uri source) throws IOException
    {
        // A null size means the provider reported none; only the copy loop's byte limit then
        // applies.
        Long size = querySize(source);
        if (size != null && (size <= 0 || size > MAXIMUM_SAVE_BYTES))
            throw new SaveTransferException(getString(R.string.save_transfer_file_error));

        File directory = checkedSaveDirectory();
        // The incoming file is copied into a private staging file and validated before it takes a slot.
        File staging = new File(directory, STAGING_NAME);
        // A staging file left by an earlier interrupted import is removed first; if it cannot be
        // removed, the import stops.
        if (staging.exists() && !staging.delete()) throw new SaveTransferException(
                getString(R.string.save_transfer_write_error));
        try
        {
            copyUriToStaging(source, staging);
            // Short-circuit: with no native bridge, inspection is not attempted and the
            // native-error message is used.
            if (!nativeAvailable || nativeInspectSave(staging.getAbsolutePath()) == null)
                throw new SaveTransferException(getString(nativeAvailable
                        ? R.string.save_transfer_incompatible
                        : R.string.save_transfer_native_error));

            // Each attempt rescans the directory for a free slot. An exists result retries, null
            // or empty means success, and any other unknown string is reported as the atomic
            // error; the loop is bounded by the 1000 possible slots.
            for (int attempt = 0; attempt < 1000; attempt++)
            {
                int slot = firstFreeSlot(directory);
                if (slot < 0) throw new SaveTransferException(
                        getString(R.string.save_transfer_slots_full));
                String result = nativeCommitImportedSave(staging.getAbsolutePath(),
                        directory.getAbsolutePath(), slot);
                if (result == null || result.isEmpty()) return;
                if ("exists".equals(result)) continue;
                if ("invalid".equals(result)) throw new SaveTransferException(
                        getString(R.string.save_transfer_incompatible));
                if ("sync".equals(result)) throw new SaveTransferException(
                        getString(R.string.save_transfer_sync_error));
                throw new SaveTransferException(getString(R.string.save_transfer_atomic_error));
            }
            // Reached only after 1000 consecutive exists results.
            throw new SaveTransferException(getString(R.string.save_transfer_slots_full));
        }
        finally
        {
            // Runs after both success and failure, so a staging file that is still present is
            // removed either way.
            if (staging.exists() && !staging.delete())
            {
                Log.w(TAG, "Unable to remove private save staging file");
            }
        }
    }

    private void copyUriToStaging(Uri source, File staging) throws IOException
    {
        long copied = 0;
        byte[] buffer = new byte[COPY_BUFFER_BYTES];
        try (InputStream raw = getContentResolver().openInputStream(source))
        {
            // openInputStream can return null for some providers; that case is reported as an open
            // error.
            if (raw == null) throw new SaveTransferException(getString(R.string.save_transfer_open_error));
            try (InputStream input = new BufferedInputStream(raw);
                 FileOutputStream fileOutput = new FileOutputStream(staging);
                 BufferedOutputStream output = new BufferedOutputStream(fileOutput))
            {
                int read;
                while ((read = input.read(buffer)) != -1)
                {
                    // Triggered by shutdownNow in onDestroy; the IOException is rewrapped below as
                    // a copy error.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("cancelled");
                    copied += read;
                    // The limit applies to bytes actually read, so a provider that reports no size
                    // or a wrong one is still capped. Exactly 134,217,728 bytes pass, and one byte
                    // more is rejected.
                    if (copied > MAXIMUM_SAVE_BYTES) throw new SaveTransferException(
                            getString(R.string.save_transfer_file_error));
                    output.write(buffer, 0, read);
                }
                output.flush();
                // The data is forced to disk before native code reads and commits the staging
                // file.
                fileOutput.getFD().sync();
            }
        }
        catch (SecurityException error)
        {
            throw new SaveTransferException(getString(R.string.save_transfer_open_error), error);
        }
        catch (SaveTransferException error)
        {
            throw error;
        }
        catch (IOException error)
        {
            throw new SaveTransferException(getString(R.string.save_transfer_copy_error), error);
        }
        // An empty stream is rejected even when the provider reported no size.
        if (copied == 0) throw new SaveTransferException(getString(R.string.save_transfer_file_error));
    }

    private void exportSave(Uri destination)
    {
        if (selected == null || !selected.valid) return;
        // The record is captured so that a selection change made while the task runs does not
        // change what gets exported.
        SaveRecord exported = selected;
        showProgress(R.string.save_transfer_exporting);
        executor.execute(() ->
        {
            boolean success = false;
            try
            {
                // The file is re-inspected because it may have changed or been removed since it
                // was listed.
                String[] metadata = nativeAvailable ? nativeInspectSave(exported.file.getAbsolutePath()) : null;
                if (metadata == null || exported.file.length() <= 0
                        || exported.file.length() > MAXIMUM_SAVE_BYTES)
                    throw new IOException("invalid source save");
                copyFileToUri(exported.file, destination);
                success = true;
            }
            catch (Exception | UnsatisfiedLinkError error)
            {
                Log.e(TAG, "Save export failed", error);
            }
            boolean finalSuccess = success;
            runOnUiThread(() ->
            {
                if (!canUpdateUi()) return;
                dismissProgress();
                // An export does not reload the list, so the controls are re-enabled here.
                setControlsEnabled(true);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.save_transfer_export_title)
                        .setMessage(finalSuccess ? R.string.save_transfer_export_success : R.string.save_transfer_export_error)
                        .setPositiveButton(R.string.save_transfer_ok, null)
                        .show();
            });
        });
    }

    private void copyFileToUri(File source, Uri destination) throws IOException
    {
        byte[] buffer = new byte[COPY_BUFFER_BYTES];
        long copied = 0;
        try (InputStream input = new BufferedInputStream(new FileInputStream(source));
             OutputStream raw = getContentResolver().openOutputStream(destination, "wt");
             BufferedOutputStream output = raw == null ? null : new BufferedOutputStream(raw))
        {
            if (output == null) throw new IOException("provider returned no output stream");
            int read;
            while ((read = input.read(buffer)) != -1)
            {
                copied += read;
                if (copied > MAXIMUM_SAVE_BYTES) throw new IOException("save exceeds limit");
                output.write(buffer, 0, read);
            }
            output.flush();
        }
        catch (SecurityException error)
        {
            throw new IOException("provider denied export", error);
        }
        // Comparing the byte count with the file length afterwards detects a source that grew or
        // shrank during the copy.
        if (copied != source.length()) throw new IOException("incomplete export");
    }

    private File checkedSaveDirectory() throws IOException
    {
        File directory = saveDirectory();
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new SaveTransferException(getString(R.string.save_transfer_write_error));
        // Refuse to write if the save directory resolves anywhere outside the app's private files.
        File internal = new File(getFilesDir(), "SolreVo/vanillatd").getCanonicalFile();
        File canonical = directory.getCanonicalFile();
        if (!canonical.equals(internal))
            throw new SaveTransferException(getString(R.string.save_transfer_write_error));
        // The canonical path is returned and passed to native commit as the target directory.
        return canonical;
    }

    private File saveDirectory()
    {
        return new File(new File(getFilesDir(), "SolreVo"), "vanillatd");
    }

    private int firstFreeSlot(File directory)
    {
        // One flag for each three-digit name, 000 through 999.
        boolean[] used = new boolean[1000];
        File[] files = directory.listFiles();
        if (files != null) for (File file : files)
        {
            int slot = manualSlot(file.getName());
            // Invalid files, case variants and even directories with matching names all block
            // their slot.
            if (slot >= 0) used[slot] = true;
        }
        for (int slot = 0; slot < used.length; slot++)
        {
            // Returns the lowest unused slot: with 0, 1 and 3 taken, the result is 2.
            if (!used[slot]) return slot;
        }
        // -1 means all 1000 slots are taken; importOne reports that as slots full.
        return -1;
    }

    // Parses "SAVEGAME.NNN" (case-insensitive) into slot NNN, or -1.
    private static int manualSlot(String name)
    {
        // Requires exactly 12 characters with a case-insensitive SAVEGAME. prefix, so SAVEGAME.12
        // (11 characters) gives -1.
        if (name == null || name.length() != 12 || !name.regionMatches(true, 0, "SAVEGAME.", 0, 9))
            return -1;
        for (int index = 9; index < 12; index++)
        {
            if (name.charAt(index) < '0' || name.charAt(index) > '9') return -1;
        }
        // Leading zeros parse normally, so savegame.042 gives 42.
        return Integer.parseInt(name.substring(9));
    }

    private List<Uri> selectedUris(Intent data)
    {
        List<Uri> result = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null)
        {
            // The cap applies before duplicates are removed, so 64 picked items that include
            // repeats yield fewer URIs.
            int count = Math.min(clip.getItemCount(), MAXIMUM_IMPORT_SELECTION);
            for (int index = 0; index < count; index++)
            {
                Uri uri = clip.getItemAt(index).getUri();
                if (uri != null && !result.contains(uri)) result.add(uri);
            }
        }
        else if (data.getData() != null)
        {
            // A single pick with no ClipData arrives in getData.
            result.add(data.getData());
        }
        return result;
    }

    private String displayName(Uri uri)
    {
        String name = null;
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null))
        {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        catch (RuntimeException error)
        {
            Log.w(TAG, "Unable to query save display name", error);
        }
        // A fallback name is used when the provider gives none or only whitespace.
        if (name == null || name.trim().isEmpty()) name = "save.cncsave";
        // Line breaks are replaced so that each failure stays on one line of the joined message.
        name = name.replace('\n', ' ').replace('\r', ' ').trim();
        // Names are cut to 100 characters to keep the result dialog bounded.
        return name.length() <= 100 ? name : name.substring(0, 100);
    }

    private Long querySize(Uri uri)
    {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] { OpenableColumns.SIZE }, null, null, null))
        {
            // The SIZE column may be null; that case returns null, meaning unknown, instead of 0.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getLong(0);
        }
        catch (RuntimeException error)
        {
            Log.w(TAG, "Unable to query save size", error);
        }
        return null;
    }

    private String exportName(SaveRecord record)
    {
        // Runs of non-alphanumeric characters become single hyphens, and leading or trailing ones
        // are removed, so "Hello, World!" becomes Hello-World.
        String title = record.title.replaceAll("[^A-Za-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        if (title.isEmpty()) title = "Save";
        if (title.length() > 48) title = title.substring(0, 48);
        // Faction abc, title Hello-World, scenario 3 and slot 7 give
        // CNC-ABC-Hello-World-Mission-3-Slot-007.cncsave.
        return String.format(Locale.US, "CNC-%s-%s-Mission-%d-Slot-%03d.cncsave",
                record.faction.toUpperCase(Locale.US), title, record.scenario, record.slot);
    }

    private String displayError(Throwable error)
    {
        // Only SaveTransferException messages are shown as they are; any other exception shows the
        // generic unknown-error text.
        if (error instanceof UnsatisfiedLinkError) return getString(R.string.save_transfer_native_error);
        if (error instanceof SaveTransferException && error.getMessage() != null
                && !error.getMessage().trim().isEmpty()) return error.getMessage();
        return getString(R.string.save_transfer_unknown_error);
    }

    private void showProgress(int messageResource)
    {
        // Any previous dialog is dismissed first, so at most one progress dialog exists.
        dismissProgress();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(24), dp(18), dp(24), dp(18));
        content.addView(new ProgressBar(this));
        TextView message = new TextView(this);
        message.setText(messageResource);
        message.setPadding(dp(18), 0, 0, 0);
        content.addView(message);
        progressDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.save_transfer_title)
                .setView(content)
                .setCancelable(false)
                .create();
        progressDialog.show();
        // This runs after progressDialog is assigned, so updateExportButton sees the dialog and
        // keeps export disabled.
        setControlsEnabled(false);
    }

    private void dismissProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showError(String message)
    {
        // The import-failure title is used for every error shown here, including export picker
        // errors.
        new AlertDialog.Builder(this)
                .setTitle(R.string.save_transfer_import_failed_title)
                .setMessage(message)
                .setPositiveButton(R.string.save_transfer_ok, null)
                .show();
    }

    private void setControlsEnabled(boolean enabled)
    {
        // busy mirrors the disabled state so that updateExportButton can apply it without being
        // passed the flag.
        busy = !enabled;
        if (importButton != null) importButton.setEnabled(enabled && nativeAvailable);
        if (closeButton != null) closeButton.setEnabled(enabled);
        updateExportButton();
    }

    private void updateExportButton()
    {
        // Export needs native code, a valid selection, idle controls and no open progress dialog.
        if (exportButton != null) exportButton.setEnabled(nativeAvailable && selected != null
                && selected.valid && !busy && progressDialog == null);
    }

    private SaveRecord findBySlot(int slot)
    {
        for (SaveRecord record : saves)
        {
            // Only valid records match, so an invalid file sharing the slot clears the selection.
            if (record.slot == slot && record.valid) return record;
        }
        return null;
    }

    private boolean canUpdateUi()
    {
        // Combines the flag set in onDestroy with the framework's finishing and destroyed states.
        return !destroyed && !isFinishing() && !isDestroyed();
    }

    private LinearLayout.LayoutParams matchWrap(int top)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = top;
        return params;
    }

    private LinearLayout.LayoutParams weightedButton()
    {
        // Zero width with weight 1 splits the row equally among the three buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1f);
        params.setMargins(dp(3), 0, dp(3), 0);
        return params;
    }

    private int dp(int value)
    {
        // Rounds to the nearest pixel; at density 2.0, dp(24) gives 48.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * An empty list gives an empty string, which importSaves treats as no failures.
     */
    private static String joinLines(List<String> lines)
    {
        StringBuilder builder = new StringBuilder();
        for (String line : lines)
        {
            if (builder.length() > 0) builder.append('\n');
            builder.append(line);
        }
        return builder.toString();
    }

    private static synchronized void ensureNativeLibrariesLoaded()
    {
        // SDL2 is loaded before main; a failure of either throws UnsatisfiedLinkError, which
        // onCreate catches.
        System.loadLibrary("SDL2");
        System.loadLibrary("main");
    }

    /**
     * A null result is treated as an unreadable save; otherwise three strings are expected, in the
     * order described in inspectRecord.
     */
    private static native String[] nativeInspectSave(String path);

    /**
     * Returns null or empty on success, otherwise a status string that importOne maps to a message
     * or a retry.
     */
    private static native String nativeCommitImportedSave(String stagingPath,
            String directoryPath, int slot);

    /**
     * Immutable row data; an invalid record keeps only its file and slot, with empty text and
     * scenario 0.
     */
    private static final class SaveRecord
    {
        final File file;
        final int slot;
        final boolean valid;
        final String title;
        final int scenario;
        final String faction;

        private SaveRecord(File file, int slot, boolean valid, String title,
                int scenario, String faction)
        {
            this.file = file;
            this.slot = slot;
            this.valid = valid;
            this.title = title;
            this.scenario = scenario;
            this.faction = faction;
        }

        static SaveRecord valid(File file, int slot, String title, int scenario, String faction)
        {
            return new SaveRecord(file, slot, true, title, scenario, faction);
        }

        static SaveRecord invalid(File file, int slot)
        {
            return new SaveRecord(file, slot, false, "", 0, "");
        }
    }

    /**
     * Extends IOException so it fits the IOException signatures; displayError shows its message to
     * the user.
     */
    private static final class SaveTransferException extends IOException
    {
        SaveTransferException(String message) { super(message); }
        SaveTransferException(String message, Throwable cause) { super(message, cause); }
    }
}
