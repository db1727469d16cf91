/*
 * Rejects a missing path, then hashes both disc images with SHA-256. An unreadable image fails the
 * install, and so does a pair with the same digest. Otherwise it writes a one-line text file for
 * each required name under productRoot/vanillatd. Its error texts and the list of required names
 * are read by reflection from GameDataImportActivity and AndroidGameData. It returns null on
 * success.
 */
package org.solrevo.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.solrevo.android.AndroidGameData;
import org.solrevo.android.GameDataImportActivity;

/**
 * Engine stand-in: the native game-data installer. Both disc images must be readable and must be
 * two different discs; it then unpacks every data file the game needs under productRoot/vanillatd.
 * Its error texts are the installer's own, which GameDataImportActivity knows under its NATIVE_*
 * names; they are read from there rather than written out again.
 */
@Implements(GameDataImportActivity.class)
public class ShadowGameDataImportActivity extends ShadowActivity {
    @Implementation
    protected static String nativeInstallGameData(String firstIsoPath, String secondIsoPath, String productRoot) {
        if (firstIsoPath == null || secondIsoPath == null) return installerText("NATIVE_BOTH_PATHS");
        byte[] first = digest(new File(firstIsoPath));
        byte[] second = digest(new File(secondIsoPath));
        if (first == null || second == null) return installerText("NATIVE_READ");
        if (Arrays.equals(first, second)) return installerText("NATIVE_NEED_BOTH_SIDES");
        File profile = new File(productRoot, "vanillatd");
        for (String name : requiredFiles()) {
            File file = new File(profile, name);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("unpacked " + name + " from two discs\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                return installerText("NATIVE_WRITE");
            }
        }
        return null;
    }

    private static byte[] digest(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) sha.update(buffer, 0, n);
            return sha.digest();
        } catch (Exception e) {
            return null;
        }
    }

    private static String installerText(String name) {
        return (String) constant(GameDataImportActivity.class, name);
    }

    private static String[] requiredFiles() {
        return (String[]) constant(AndroidGameData.class, "REQUIRED_GAME_DATA");
    }

    private static Object constant(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
