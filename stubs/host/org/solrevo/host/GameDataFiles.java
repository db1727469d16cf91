package org.solrevo.host;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Host control: installed game data, as the engine's installer leaves it once the user has
 * imported the two disc images (the files under files/SolreVo/vanillatd that AndroidGameData checks).
 */
public final class GameDataFiles {
    private GameDataFiles() {}

    public static void install(Context context) throws IOException {
        File first = disc(context, 1);
        File second = disc(context, 2);
        String error = ShadowGameDataImportActivity.nativeInstallGameData(first.getPath(), second.getPath(),
                new File(context.getFilesDir(), "SolreVo").getPath());
        if (error != null) throw new IOException(error);
    }

    private static File disc(Context context, int number) throws IOException {
        File disc = new File(context.getCacheDir(), "disc" + number + ".iso");
        try (FileOutputStream out = new FileOutputStream(disc)) {
            out.write(("disc " + number).getBytes("UTF-8"));
        }
        return disc;
    }
}
