package org.solrevo.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.solrevo.android.SaveTransferActivity;

/**
 * Engine stand-in: the engine's save inspector and atomic save commit, over a plain save format of
 * its own: a first line "SAVE", then the title, the scenario number and the faction, one a line,
 * then the game state. {@link #writeSave} writes one as the game would.
 */
@Implements(SaveTransferActivity.class)
public class ShadowSaveTransferActivity extends ShadowActivity {
    private static final String MAGIC = "SAVE";

    /** Writes a save as the game does when the player saves. */
    public static void writeSave(File file, String title, int scenario, String faction) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write((MAGIC + "\n" + title + "\n" + scenario + "\n" + faction + "\nstate\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /** {title, scenario, faction}, or null when the file is not a save. */
    @Implementation
    protected static String[] nativeInspectSave(String path) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            if (!MAGIC.equals(in.readLine())) return null;
            String title = in.readLine();
            String scenario = in.readLine();
            String faction = in.readLine();
            if (title == null || faction == null || scenario == null || !scenario.matches("\\d+")) return null;
            return new String[] {title, scenario, faction};
        } catch (IOException e) {
            return null;
        }
    }

    /** Publishes the staged save as SAVEGAME.NNN: null on success, else "exists" or "invalid". */
    @Implementation
    protected static String nativeCommitImportedSave(String stagingPath, String directoryPath, int slot) {
        if (slot < 0 || slot > 999 || nativeInspectSave(stagingPath) == null) return "invalid";
        File target = new File(directoryPath, String.format(Locale.ROOT, "SAVEGAME.%03d", slot));
        if (target.exists()) return "exists";
        return new File(stagingPath).renameTo(target) ? null : "rename";
    }
}
