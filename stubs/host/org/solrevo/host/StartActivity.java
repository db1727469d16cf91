package org.solrevo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
/**
 * Starts one of the app's activities the way the device would, from its intent, with the hosts'
 * stand-ins, lets the main looper run for a few seconds, then writes target/run/NAME.png (the
 * window, on x86-64 only) and target/run/NAME.txt (the visible views, and a showing dialog's).
 * Run it with
 * {@code mvn -B test -Dtest=StartActivity -Dsurefire.failIfNoSpecifiedTests=false [-Dactivity=NAME]}
 * {@code [-DgameData=installed]} (the last lays out installed game data first).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartActivity {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "QuestSpatialActivity");
        Class<? extends Activity> type =
                Class.forName("org.solrevo.android." + name).asSubclass(Activity.class);
        if ("installed".equals(System.getProperty("gameData"))) {
            GameDataFiles.install(org.robolectric.RuntimeEnvironment.getApplication());
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("org.solrevo.android", type.getName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The device starts the activities it starts (the spatial game panel hosts SolreVoActivity).
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        File out = new File("target/run");
        out.mkdirs();
        View root = activity.getWindow().getDecorView();
        // The pom's x86-64 profile sets native graphics; elsewhere a drawing would be blank.
        boolean drawn = "NATIVE".equals(System.getProperty("robolectric.graphicsMode"));
        if (drawn) {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                    Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        try (PrintWriter text = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            text.println(name + (activity.isFinishing() ? " (finishing)" : ""));
            dump(root, text, "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                text.println("dialog:");
                dump(dialog.getWindow().getDecorView(), text, "  ");
            }
        }
        System.out.println("Wrote " + new File(out, name + ".txt").getAbsolutePath()
                + (drawn ? " and " + name + ".png" : ""));
    }

    private static void dump(View view, PrintWriter text, String indent) throws IOException {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            StringBuilder line = new StringBuilder(indent)
                    .append(view.isClickable() ? "[button] " : "")
                    .append(((TextView) view).getText().toString().replace('\n', ' '));
            if (view instanceof Checkable) line.append(((Checkable) view).isChecked() ? " (checked)" : " (unchecked)");
            if (!view.isEnabled()) line.append(" (disabled)");
            text.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), text, indent);
        }
    }
}
