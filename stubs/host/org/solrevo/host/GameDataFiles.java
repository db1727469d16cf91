package org.solrevo.host;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Host control: lays out installed game data as the engine's installer leaves it, the 20 non-empty
 * archives under files/SolreVo/vanillatd that AndroidGameData checks.
 */
public final class GameDataFiles {
    private static final String[] FILES = {
        "CCLOCAL.MIX", "CONQUER.MIX", "DESEICNH.MIX", "LOCAL.MIX", "SOUNDS.MIX", "SPEECH.MIX",
        "TEMPICNH.MIX", "TRANSIT.MIX", "UPDATE.MIX", "UPDATEC.MIX", "WINTICNH.MIX", "TEMPERAT.MIX",
        "DESERT.MIX", "WINTER.MIX", "gdi/GENERAL.MIX", "gdi/MOVIES.MIX", "gdi/SCORES.MIX",
        "nod/GENERAL.MIX", "nod/MOVIES.MIX", "nod/SCORES.MIX",
    };

    private GameDataFiles() {}

    public static void install(Context context) throws IOException {
        File profile = new File(new File(context.getFilesDir(), "SolreVo"), "vanillatd");
        for (String name : FILES) {
            File file = new File(profile, name);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[] {'M', 'I', 'X'});
            }
        }
    }
}
