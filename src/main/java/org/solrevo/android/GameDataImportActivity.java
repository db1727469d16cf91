/*
 * Lets the user pick two disc images with the system document picker, stores their persisted read
 * grants and display names in private preferences, and once both are set copies them into a cache
 * staging folder on one background thread. It then hands their paths to a native installer that
 * writes into the app's files directory. Progress, success and failure reach the screen only
 * through runOnUiThread callbacks guarded by canUpdateUi, and onDestroy interrupts a running copy.
 * After a successful install, or when data already exists at creation, the activity either returns
 * RESULT_OK to its caller or launches the game activity, depending on an intent extra.
 */
package org.solrevo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Kopiert zwei C&C-Gold-ISOs in privaten App-Speicher und startet dort den
 * nativen Installer.
 */
public final class GameDataImportActivity extends Activity {
    /**
     * Boolean intent extra; when true the activity finishes with RESULT_OK instead of starting
     * SolreVoActivity, both at creation with data already present and from the completion dialog's
     * button.
     */
    public static final String EXTRA_RETURN_TO_SPATIAL =
        "org.solrevo.android.RETURN_TO_SPATIAL";

    private static final String TAG = "GameDataImport";

    /**
     * Each slot stores its URI string and display name as a pair; only the two URI keys decide
     * whether installing is allowed, while the names only label the buttons and progress text.
     */
    private static final String PREFERENCES = "game_data_import";
    private static final String FIRST_URI = "first_iso_uri";
    private static final String FIRST_NAME = "first_iso_name";
    private static final String SECOND_URI = "second_iso_uri";
    private static final String SECOND_NAME = "second_iso_name";
    /**
     * Request codes that tell onActivityResult which slot a picker result belongs to; results with
     * any other code are ignored.
     */
    private static final int REQUEST_FIRST_ISO = 4101;
    private static final int REQUEST_SECOND_ISO = 4102;
    /**
     * Extra free bytes demanded beyond the two image sizes before copying: 64 MiB.
     */
    private static final long STAGING_HEADROOM = 64L * 1024L * 1024L;
    /**
     * Copy progress is posted about once per 4 MiB plus once at the end of each file, so a 700 MiB
     * image yields about 175 UI posts rather than one per buffer.
     */
    private static final long COPY_PROGRESS_GRANULARITY = 4L * 1024L * 1024L;
    /**
     * Exact texts the native installer may return; localizeNativeImportError compares the trimmed
     * result with equals, so a changed native text falls through to the generic unknown-error
     * message unless it is mirrored here.
     */
    private static final String NATIVE_PRIVATE_DIRECTORY =
        "Could not create the private import directory";
    private static final String NATIVE_STORAGE_MEASUREMENT =
        "Available Android storage could not be measured";
    private static final String NATIVE_EXTRACTION_SPACE =
        "At least 1.2 GB of additional free space is required for extraction";
    private static final String NATIVE_WRITE =
        "An extracted installation file could not be written";
    private static final String NATIVE_WRONG_DISC =
        "The selected ISO is not a GDI or Nod C&C Gold disc";
    private static final String NATIVE_NEED_BOTH_SIDES =
        "Select one GDI ISO and one Nod ISO";
    private static final String NATIVE_ROLLBACK =
        "Installation failed and the previous data could not be restored";
    private static final String NATIVE_COMMIT =
        "Installation could not be committed; previous game data was preserved";
    private static final String NATIVE_BOTH_PATHS =
        "The importer did not receive both ISO paths";
    private static final String NATIVE_BOTH_REQUIRED =
        "Both C&C Gold ISO files are required";
    private static final String NATIVE_READ =
        "An ISO path could not be read";
    private static final String NATIVE_INCOMPLETE =
        "The two ISOs did not produce a complete Tiberian Dawn installation";

    /**
     * One worker thread, so queued imports run one after another; shutdownNow in onDestroy
     * interrupts the running copy, which the copy loop checks after each read.
     */
    private final ExecutorService importExecutor =
        Executors.newSingleThreadExecutor();
    private SharedPreferences preferences;
    private Button firstIsoButton;
    private Button secondIsoButton;
    private Button installButton;
    private Button languageButton;
    /**
     * The dialog, bar and status view exist only while the progress dialog is shown;
     * dismissProgressDialog nulls all three, which is why the progress runnables test them for
     * null.
     */
    private Dialog progressDialog;
    private ProgressBar progressBar;
    private TextView progressStatus;
    /**
     * Set in onDestroy and read by canUpdateUi, so callbacks the worker posts after teardown
     * change nothing.
     */
    private volatile boolean destroyed;

    /**
     * One counter spans both copies, so the percentage covers the pair; total is -1 when either
     * size is unknown. The worker writes copied, and the progress runnables read it later on the
     * UI thread.
     */
    private static final class ProgressCounter {
        final long total;
        long copied;

        ProgressCounter(long total) {
            this.total = total;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the stored language choice so every getString here uses it;
        // the language button calls recreate so this runs again with the new choice.
        super.attachBaseContext(LanguagePreferences.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // With data already installed no view is built and the buttons stay null, so the early
        // return keeps the refresh calls below from running.
        if (hasInstalledGameData()) {
            if (shouldReturnToSpatial()) {
                setResult(RESULT_OK);
                finish();
            } else {
                launchGame();
            }
            return;
        }
        // The view must exist before the refresh calls, which dereference the button fields it
        // assigns.
        setContentView(createImportView());
        refreshSelectionButtons();
        refreshLanguageButton();
    }

    @Override
    protected void onDestroy() {
        // The flag is set first so runnables still queued from the worker bail out; shutdownNow
        // then interrupts the copy, and the dialog is dismissed before the window goes away.
        destroyed = true;
        importExecutor.shutdownNow();
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FIRST_ISO && requestCode != REQUEST_SECOND_ISO) {
            return;
        }
        // A cancelled or empty picker result leaves the current selection untouched.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        Uri uri = data.getData();
        String otherKey = requestCode == REQUEST_FIRST_ISO ?
            SECOND_URI : FIRST_URI;
        String otherValue = preferences.getString(otherKey, null);
        if (otherValue != null && uri.equals(Uri.parse(otherValue))) {
            showError(getString(R.string.import_error_same_iso));
            return;
        }

        // The persistable grant can only be taken when the result actually carries read
        // permission; without it the selection is not stored.
        int grantedFlags = data.getFlags();
        boolean readGranted =
            (grantedFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
        if (!readGranted) {
            showError(getString(R.string.import_error_persistent_access));
            return;
        }
        // Persisting the grant lets the stored URI string be opened later, after a restart, when
        // the worker copies the file.
        try {
            getContentResolver().takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ex) {
            showError(getString(R.string.import_error_persistent_access));
            return;
        }

        boolean firstSelection = requestCode == REQUEST_FIRST_ISO;
        String uriKey = firstSelection ? FIRST_URI : SECOND_URI;
        String nameKey = firstSelection ? FIRST_NAME : SECOND_NAME;
        // The old URI is read before it is overwritten so its grant can be released once the new
        // one is stored.
        String previousUri = preferences.getString(uriKey, null);
        // apply writes to disk asynchronously but updates the in-memory values at once, so
        // refreshSelectionButtons below already sees the new pair.
        preferences.edit()
            .putString(uriKey, uri.toString())
            .putString(nameKey, queryDisplayName(uri))
            .apply();
        // The replaced grant is released only after the new selection is saved;
        // releaseReplacedPermission keeps it when the other slot still uses it.
        releaseReplacedPermission(previousUri, uri, otherValue);
        refreshSelectionButtons();
    }

    /**
     * Builds the whole screen in code and keeps the language, image and install buttons in fields
     * so later refreshes and enable/disable calls can reach them; spacing comes from dp-based top
     * margins.
     */
    private View createImportView() {
        int padding = dp(24);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(R.string.import_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
        title.setGravity(Gravity.CENTER);
        content.addView(title, matchWrapParams(0));

        TextView explanation = new TextView(this);
        explanation.setText(R.string.import_explanation);
        explanation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        explanation.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams explanationParams = matchWrapParams(dp(18));
        content.addView(explanation, explanationParams);

        languageButton = new Button(this);
        languageButton.setAllCaps(false);
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles the stored language mode, then recreate re-runs attachBaseContext so
                // every text switches to the new language.
                LanguagePreferences.cycle(GameDataImportActivity.this);
                recreate();
            }
        });
        content.addView(languageButton, matchWrapParams(dp(12)));

        firstIsoButton = new Button(this);
        firstIsoButton.setAllCaps(false);
        firstIsoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openIsoPicker(REQUEST_FIRST_ISO);
            }
        });
        content.addView(firstIsoButton, matchWrapParams(dp(12)));

        secondIsoButton = new Button(this);
        secondIsoButton.setAllCaps(false);
        secondIsoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openIsoPicker(REQUEST_SECOND_ISO);
            }
        });
        content.addView(secondIsoButton, matchWrapParams(dp(8)));

        installButton = new Button(this);
        installButton.setText(R.string.import_install);
        installButton.setAllCaps(false);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginStagingAndInstallation();
            }
        });
        content.addView(installButton, matchWrapParams(dp(20)));

        Button saveTransferButton = new Button(this);
        saveTransferButton.setText(R.string.save_transfer_title);
        saveTransferButton.setAllCaps(false);
        saveTransferButton.setOnClickListener(view -> {
            startActivity(new Intent(this, SaveTransferActivity.class));
        });
        content.addView(saveTransferButton, matchWrapParams(dp(8)));

        Button cancelButton = new Button(this);
        cancelButton.setText(R.string.import_cancel);
        cancelButton.setAllCaps(false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish without setResult, so a caller waiting for a result gets RESULT_CANCELED.
                finish();
            }
        });
        content.addView(cancelButton, matchWrapParams(dp(8)));

        scroll.addView(
            content,
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    private LinearLayout.LayoutParams matchWrapParams(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    /**
     * Converts dp to pixels with rounding; e.g. 24 dp at density 2.75 gives 66 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Accepts any MIME type, so checking that a file really is a disc image is left to the native
     * installer; the persistable flag is what lets onActivityResult take a lasting grant.
     */
    private void openIsoPicker(int requestCode) {
        Intent intent =
            new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, requestCode);
        } catch (RuntimeException ex) {
            showError(getString(R.string.import_error_picker));
        }
    }

    /**
     * Each label shows the stored name or a prompt; the install button follows only whether both
     * URIs are stored.
     */
    private void refreshSelectionButtons() {
        String firstName = preferences.getString(FIRST_NAME, null);
        String secondName = preferences.getString(SECOND_NAME, null);
        firstIsoButton.setText(firstName == null ?
            getString(R.string.import_select_first) :
            getString(R.string.import_selected_first, firstName));
        secondIsoButton.setText(secondName == null ?
            getString(R.string.import_select_second) :
            getString(R.string.import_selected_second, secondName));
        boolean ready = preferences.getString(FIRST_URI, null) != null &&
            preferences.getString(SECOND_URI, null) != null;
        installButton.setEnabled(ready);
    }

    /**
     * Any mode other than German or English shows the system-language label.
     */
    private void refreshLanguageButton() {
        int languageMode = LanguagePreferences.get(this);
        if (languageMode == LanguagePreferences.GERMAN) {
            languageButton.setText(R.string.language_german);
        } else if (languageMode == LanguagePreferences.ENGLISH) {
            languageButton.setText(R.string.language_english);
        } else {
            languageButton.setText(R.string.language_system);
        }
    }

    /**
     * Runs on the UI thread: reads both selections, falls back to generic disc labels when a name
     * is missing, then shows the dialog and disables the controls before queuing the work.
     */
    private void beginStagingAndInstallation() {
        String firstValue = preferences.getString(FIRST_URI, null);
        String secondValue = preferences.getString(SECOND_URI, null);
        if (firstValue == null || secondValue == null) {
            showError(getString(R.string.import_error_two_isos));
            return;
        }

        final Uri firstUri = Uri.parse(firstValue);
        final Uri secondUri = Uri.parse(secondValue);
        final String firstName = preferences.getString(
            FIRST_NAME,
            getString(R.string.import_first_disc));
        final String secondName = preferences.getString(
            SECOND_NAME,
            getString(R.string.import_second_disc));
        // The dialog must exist before the worker posts progress, otherwise its null checks would
        // drop the updates.
        showProgressDialog();
        setImportControlsEnabled(false);

        importExecutor.execute(new Runnable() {
            @Override
            public void run() {
                performImport(firstUri, firstName, secondUri, secondName);
            }
        });
    }

    /**
     * Runs on the worker thread: wipe and recreate staging, size both files, check space, copy
     * both, run the native installer, verify the result, then clean up. Each success and each
     * caught failure path deletes the staging tree so the large copies do not stay in the cache.
     */
    private void performImport(
        Uri firstUri,
        String firstName,
        Uri secondUri,
        String secondName) {
        File importRoot = new File(getCacheDir(), "game-data-import");
        File attemptRoot = new File(importRoot, "current");
        try {
            // Leftovers from an earlier attempt are removed first; mkdirs returns false when the
            // folder already exists, so isDirectory decides whether creation really failed.
            deleteTree(importRoot);
            if (!attemptRoot.mkdirs() && !attemptRoot.isDirectory()) {
                throw new IOException(getString(R.string.import_error_staging));
            }

            // A size of -1 means the provider did not report one; the space check is then skipped
            // and the bar stays indeterminate.
            long firstSize = querySize(firstUri);
            long secondSize = querySize(secondUri);
            verifyStagingCapacity(firstSize, secondSize);
            // E.g. 650 MiB and 700 MiB give a total of 1350 MiB; if either is -1 the total is -1.
            long total = firstSize >= 0L && secondSize >= 0L ?
                firstSize + secondSize : -1L;
            ProgressCounter progress = new ProgressCounter(total);

            File stagedFirst = copyToStaging(
                firstUri,
                firstName,
                new File(attemptRoot, "first.iso"),
                progress);
            File stagedSecond = copyToStaging(
                secondUri,
                secondName,
                new File(attemptRoot, "second.iso"),
                progress);

            // The native call reports no progress, so the bar switches to indeterminate before it
            // starts.
            publishInstallingProgress();
            // Libraries load here rather than at class load, so a missing library surfaces as the
            // UnsatisfiedLinkError caught below.
            ensureNativeLibrariesLoaded();
            String installErrorText = nativeInstallGameData(
                stagedFirst.getAbsolutePath(),
                stagedSecond.getAbsolutePath(),
                productRootDirectory().getAbsolutePath());
            // A null or blank result means success; any other text is trimmed and mapped to a
            // localized message.
            if (installErrorText != null && !installErrorText.trim().isEmpty()) {
                throw new IOException(localizeNativeImportError(
                    installErrorText.trim()));
            }
            // Even after a clean native return, the installed-data check must pass or the import
            // counts as incomplete.
            if (!hasInstalledGameData()) {
                throw new IOException(
                    getString(R.string.import_error_incomplete_install));
            }
            deleteTree(importRoot);
            postImportSuccess();
        } catch (UnsatisfiedLinkError ex) {
            deleteTree(importRoot);
            postImportFailure(
                getString(R.string.import_error_native_unavailable));
        } catch (IOException ex) {
            deleteTree(importRoot);
            // IOExceptions built in this class already carry localized text; a null message falls
            // back to the generic one.
            postImportFailure(ex.getMessage() == null ?
                getString(R.string.import_error_unknown) : ex.getMessage());
        } catch (RuntimeException ex) {
            deleteTree(importRoot);
            postImportFailure(ex.getMessage() == null ?
                getString(R.string.import_error_unknown) : ex.getMessage());
        }
    }

    /**
     * Writes to a sibling ".part" file and renames it only after a full, synced copy, so e.g.
     * first.iso appears only once first.iso.part is complete.
     */
    private File copyToStaging(
        Uri source,
        String displayName,
        File destination,
        ProgressCounter progress) throws IOException {
        File partial = new File(destination.getParentFile(), destination.getName() + ".part");
        ContentResolver resolver = getContentResolver();
        InputStream rawInput;
        try {
            // A revoked grant shows up here as SecurityException and is rethrown as IOException
            // naming the file.
            rawInput = resolver.openInputStream(source);
        } catch (SecurityException ex) {
            throw new IOException(
                getString(R.string.import_error_permission, displayName),
                ex);
        }
        // openInputStream can return null when the provider yields no stream.
        if (rawInput == null) {
            throw new IOException(
                getString(R.string.import_error_open, displayName));
        }
        try (BufferedInputStream input = new BufferedInputStream(rawInput);
             FileOutputStream fileOutput = new FileOutputStream(partial);
             BufferedOutputStream output = new BufferedOutputStream(fileOutput)) {
            byte[] buffer = new byte[256 * 1024];
            long nextPublishedCopy = 0L;
            int copied;
            while ((copied = input.read(buffer)) != -1) {
                // shutdownNow sets the interrupt flag; the check runs once per chunk and turns it
                // into an IOException, so performImport cleans up and its failure post is dropped
                // by canUpdateUi.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException(
                        getString(R.string.import_error_cancelled));
                }
                output.write(buffer, 0, copied);
                progress.copied += copied;
                // Because copied keeps growing across both files, publishing continues smoothly
                // into the second file; e.g. at 4 MiB, 8 MiB and so on of the combined count.
                if (progress.copied - nextPublishedCopy >=
                    COPY_PROGRESS_GRANULARITY) {
                    nextPublishedCopy = progress.copied;
                    publishCopyProgress(displayName, progress);
                }
            }
            // Buffered bytes are flushed and the descriptor synced before the rename, so the final
            // name never points at data still held in memory.
            output.flush();
            fileOutput.getFD().sync();
        } catch (SecurityException ex) {
            throw new IOException(
                getString(R.string.import_error_permission, displayName),
                ex);
        }

        // One post after each file so the bar reflects its end even when the last stretch was
        // under 4 MiB.
        publishCopyProgress(displayName, progress);
        if (!partial.renameTo(destination)) {
            throw new IOException(getString(R.string.import_error_staging));
        }
        return destination;
    }

    private void verifyStagingCapacity(long firstIsoSize, long secondIsoSize)
        throws IOException {
        if (firstIsoSize < 0L || secondIsoSize < 0L) {
            return;
        }
        long required = firstIsoSize + secondIsoSize + STAGING_HEADROOM;
        StatFs stat = new StatFs(getCacheDir().getAbsolutePath());
        long available = stat.getAvailableBytes();
        if (available < required) {
            throw new IOException(getString(
                R.string.import_error_space,
                formatBytes(required),
                formatBytes(available)));
        }
    }

    /**
     * Exact matches come first, then families matched by prefix or substring, and anything left is
     * logged and shown as unknown. The read-error check must run before the structure check
     * because "ISO konnte nicht geoeffnet werden" also starts with "ISO ".
     */
    private String localizeNativeImportError(String nativeError) {
        if (NATIVE_PRIVATE_DIRECTORY.equals(nativeError)) {
            return getString(R.string.import_native_private_directory);
        }
        if (NATIVE_STORAGE_MEASUREMENT.equals(nativeError)) {
            return getString(R.string.import_native_storage_measurement);
        }
        if (NATIVE_EXTRACTION_SPACE.equals(nativeError)) {
            return getString(R.string.import_native_extraction_space);
        }
        if (NATIVE_WRITE.equals(nativeError)) {
            return getString(R.string.import_native_write);
        }
        if (NATIVE_WRONG_DISC.equals(nativeError)) {
            return getString(R.string.import_native_wrong_disc);
        }
        if (NATIVE_NEED_BOTH_SIDES.equals(nativeError)) {
            return getString(R.string.import_native_need_both_sides);
        }
        if (NATIVE_ROLLBACK.equals(nativeError)) {
            return getString(R.string.import_native_rollback);
        }
        if (NATIVE_COMMIT.equals(nativeError)) {
            return getString(R.string.import_native_commit);
        }
        // Two different native texts map to the same two-images message the Java side uses.
        if (NATIVE_BOTH_PATHS.equals(nativeError) ||
            NATIVE_BOTH_REQUIRED.equals(nativeError)) {
            return getString(R.string.import_error_two_isos);
        }
        if (NATIVE_READ.equals(nativeError)) {
            return getString(R.string.import_native_read);
        }
        if (NATIVE_INCOMPLETE.equals(nativeError)) {
            return getString(R.string.import_native_incomplete);
        }
        if ("Unknown ISO import error".equals(nativeError)) {
            return getString(R.string.import_error_unknown);
        }

        String missingCdPrefix = "CD-Datei fehlt: ";
        // The text after the prefix is passed into the localized message; e.g. "CD-Datei fehlt: X"
        // shows the missing-file message with X.
        if (nativeError.startsWith(missingCdPrefix)) {
            return getString(
                R.string.import_native_missing_disc_file,
                nativeError.substring(missingCdPrefix.length()));
        }
        if (isIsoReadError(nativeError)) {
            return getString(R.string.import_native_read);
        }
        if (isIsoWriteError(nativeError)) {
            return getString(R.string.import_native_write);
        }
        if (isIsoStructureError(nativeError)) {
            return getString(R.string.import_native_invalid_iso);
        }
        if (isInstallShieldError(nativeError)) {
            return getString(R.string.import_native_archive);
        }

        Log.w(TAG, "Unmapped native import error: " + nativeError);
        return getString(R.string.import_error_unknown);
    }

    /**
     * Matches by prefix or substring, so it catches any native message starting with "ISO-" or
     * "ISO " that earlier checks did not.
     */
    private static boolean isIsoStructureError(String error) {
        return error.startsWith("ISO-") ||
            error.startsWith("ISO ") ||
            error.startsWith("Keine gueltige ISO") ||
            error.contains("liegt ausserhalb der ISO-Datei");
    }

    /**
     * Exact-match texts only; other wordings fall to later checks.
     */
    private static boolean isIsoReadError(String error) {
        return "ISO konnte nicht geoeffnet werden".equals(error) ||
            "CD-Lesefehler".equals(error) ||
            "Quell- oder Zieldatei konnte nicht geoeffnet werden"
            .equals(error);
    }

    private static boolean isIsoWriteError(String error) {
        return "Zieldatei konnte nicht geschrieben werden".equals(error) ||
            "Zieldatei konnte nicht abgeschlossen werden".equals(error);
    }

    /**
     * Archive and decompression failures, mostly matched by prefix, plus one exact text and one
     * substring.
     */
    private static boolean isInstallShieldError(String error) {
        return error.startsWith("Cannot open archive:") ||
            error.startsWith("InstallShield") ||
            error.startsWith("Invalid InstallShield") ||
            error.startsWith("Invalid file path:") ||
            error.startsWith("decompress() called with invalid path:") ||
            error.startsWith("Blast decompression error:") ||
            "Read failed".equals(error) ||
            error.contains("InstallShield size mismatch");
    }

    /**
     * Returns the provider's size column, or -1 when there is no cursor, no row, a null value, or
     * the query throws.
     */
    private long querySize(Uri uri) {
        try (Cursor cursor = getContentResolver().query(
            uri,
            new String[]{ OpenableColumns.SIZE },
            null,
            null,
            null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (RuntimeException ex) {
            return -1L;
        }
        return -1L;
    }

    /**
     * Blank names count as missing; the fallback order is the provider name, the URI's last path
     * segment, then a generic label.
     */
    private String queryDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(
            uri,
            new String[]{ OpenableColumns.DISPLAY_NAME },
            null,
            null,
            null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) {
                    return name;
                }
            }
        } catch (RuntimeException ignored) {
            // The provider may omit metadata; the URI path is a secondary cue.
        }
        String segment = uri.getLastPathSegment();
        return segment == null ? getString(R.string.import_iso_file) : segment;
    }

    /**
     * Releases the old grant only when one existed, it differs from the new URI and the other slot
     * does not hold it; e.g. slots A and B, picking C for slot one releases A.
     */
    private void releaseReplacedPermission(
        String previousUriValue,
        Uri currentUri,
        String otherUriValue) {
        if (previousUriValue == null) {
            return;
        }
        Uri previousUri = Uri.parse(previousUriValue);
        if (previousUri.equals(currentUri) ||
            (otherUriValue != null && previousUri.equals(Uri.parse(otherUriValue)))) {
            return;
        }
        try {
            getContentResolver().releasePersistableUriPermission(
                previousUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            /* A rejected release cannot affect the installed data or selection. */
        }
    }

    /**
     * Non-cancelable, so Back cannot hide an import that is still running; the bar starts
     * indeterminate.
     */
    private void showProgressDialog() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(20), dp(24), dp(20));

        progressStatus = new TextView(this);
        progressStatus.setText(R.string.import_progress_preparing);
        progressStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        content.addView(progressStatus, matchWrapParams(0));

        progressBar = new ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        // Progress is in tenths of a percent.
        progressBar.setMax(1000);
        content.addView(progressBar, matchWrapParams(dp(16)));

        progressDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.import_progress_title)
            .setView(content)
            .setCancelable(false)
            .create();
        progressDialog.show();
    }

    private void publishCopyProgress(
        final String displayName,
        final ProgressCounter progress) {
        // Reads the shared counter when the runnable runs, which may be later than when it was
        // posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!canUpdateUi() || progressBar == null || progressStatus == null) {
                    return;
                }
                progressStatus.setText(getString(
                    R.string.import_progress_copying,
                    displayName));
                // E.g. 675 MiB copied of 1350 MiB gives 500, half the bar; min clamps to 1000 if
                // more bytes arrive than the provider reported.
                if (progress.total > 0L) {
                    progressBar.setIndeterminate(false);
                    int percent = (int) Math.min(
                        1000L,
                        (progress.copied * 1000L) / progress.total);
                    progressBar.setProgress(percent);
                } else {
                    progressBar.setIndeterminate(true);
                }
            }
        });
    }

    private void publishInstallingProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!canUpdateUi() || progressBar == null || progressStatus == null) {
                    return;
                }
                progressStatus.setText(R.string.import_progress_installing);
                progressBar.setIndeterminate(true);
            }
        });
    }

    /**
     * The completion dialog is non-cancelable, so the user must press its button; the controls
     * stay disabled after success, and the button's label and action both follow the return extra.
     */
    private void postImportSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!canUpdateUi()) {
                    return;
                }
                dismissProgressDialog();
                AlertDialog completion = new AlertDialog.Builder(GameDataImportActivity.this)
                    .setTitle(R.string.import_complete_title)
                    .setMessage(R.string.import_complete_message)
                    .setCancelable(false)
                    .setPositiveButton(
                        shouldReturnToSpatial() ?
                            R.string.import_return_spatial : R.string.import_start_game,
                        (dialog, which) -> {
                            if (shouldReturnToSpatial()) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                launchGame();
                            }
                        })
                    .create();
                completion.show();
            }
        });
    }

    /**
     * Failure re-enables the controls so the user can change a selection or retry.
     */
    private void postImportFailure(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!canUpdateUi()) {
                    return;
                }
                dismissProgressDialog();
                setImportControlsEnabled(true);
                showError(message);
            }
        });
    }

    /**
     * Skips the dialog once the activity is finishing or destroyed.
     */
    private void showError(String message) {
        if (!canUpdateUi()) {
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle(R.string.import_error_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    /**
     * Uses the same readiness rule as refreshSelectionButtons, so install becomes active only when
     * both URIs are stored.
     */
    private void setImportControlsEnabled(boolean enabled) {
        languageButton.setEnabled(enabled);
        firstIsoButton.setEnabled(enabled);
        secondIsoButton.setEnabled(enabled);
        boolean ready = preferences.getString(FIRST_URI, null) != null &&
            preferences.getString(SECOND_URI, null) != null;
        installButton.setEnabled(enabled && ready);
    }

    /**
     * Safe to call repeatedly; the second call finds null and does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            progressStatus = null;
            progressBar = null;
        }
    }

    private boolean canUpdateUi() {
        return !destroyed && !isFinishing() && !isDestroyed();
    }

    /**
     * Root folder handed to the native installer as the target of the install.
     */
    private File productRootDirectory() {
        return new File(getFilesDir(), "SolreVo");
    }

    /**
     * Used both to skip the screen on creation and to confirm the native install.
     */
    private boolean hasInstalledGameData() {
        return AndroidGameData.isInstalled(this);
    }

    private boolean shouldReturnToSpatial() {
        return getIntent().getBooleanExtra(EXTRA_RETURN_TO_SPATIAL, false);
    }

    /**
     * A flat-mode request is registered first; an invalid generation stops the launch, and if
     * startActivity throws the same generation is cancelled before the error shows.
     */
    private void launchGame() {
        Intent launchIntent = new Intent(this, SolreVoActivity.class);
        long flatModeRequest = SolreVoActivity.requestFlatMode();
        if (flatModeRequest == SdlEngineLease.INVALID_GENERATION) {
            showError(getString(R.string.import_error_unknown));
            return;
        }
        try {
            startActivity(launchIntent);
            finish();
        } catch (RuntimeException ex) {
            SolreVoActivity.cancelModeRequest(flatModeRequest);
            Log.e(TAG, "Unable to launch flat game Activity", ex);
            showError(getString(R.string.import_error_unknown));
        }
    }

    /**
     * Loads both libraries in this order; System.loadLibrary does nothing for a library already
     * loaded, so repeated imports are fine.
     */
    private static synchronized void ensureNativeLibrariesLoaded() {
        System.loadLibrary("SDL2");
        System.loadLibrary("main");
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; failures are ignored
     * and a null listing leaves that folder in place.
     */
    private static void deleteTree(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        target.delete();
    }

    /**
     * E.g. 1482686464 bytes (650 + 700 + 64 MiB) becomes "1.38 GiB", with the decimal separator of
     * the default locale.
     */
    private static String formatBytes(long bytes) {
        return String.format(
            Locale.getDefault(),
            "%.2f GiB",
            bytes / 1073741824.0);
    }

    /**
     * Returns null or blank on success, otherwise an error text that localizeNativeImportError
     * maps.
     */
    private static native String nativeInstallGameData(
        String firstIsoPath,
        String secondIsoPath,
        String productRoot);
}
