/*
 * Records input events and markers into a size-bounded log on disk while diagnostics are switched
 * on, and saves that switch and a vehicle-trace flag in shared preferences. initialize must run
 * first: it creates the log under the app's files directory and reads the saved flags. Until then
 * every logging call does nothing and copyLogTo throws. Each record is stamped with wall-clock and
 * uptime milliseconds and passed to BoundedDiagnosticLog. Markers and device details are urgent
 * and flushed at once, while key and motion events are written in batches.
 */
package org.libsdl.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.Future;

public final class SDLInputDiagnostics {
    /**
     * Size limit for each of the two log files, 4 MiB, so about 8 MiB at most on disk.
     */
    private static final long MAX_LOG_BYTES = 4194304;
    private static final String PREFERENCES = "input_diagnostics";
    private static final String ENABLED_KEY = "enabled";
    private static final String TAG = "TDInput";
    /**
     * Set only once; a non-null value shows that initialize has run.
     */
    private static Context appContext;
    private static BoundedDiagnosticLog log;
    /**
     * Volatile because input threads read these flags without taking the class lock.
     */
    private static volatile boolean enabled;
    private static volatile boolean vehicleTracing;

    private SDLInputDiagnostics() {
    }

    /**
     * Synchronized so that concurrent first calls create a single log; later calls, and calls with
     * a null context, return at once.
     */
    public static synchronized void initialize(Context context) {
        if (appContext != null || context == null) {
            return;
        }
        appContext = context.getApplicationContext();
        File directory = new File(appContext.getFilesDir(), "diagnostics");
        log = new BoundedDiagnosticLog(new File(directory, "td-input-current.txt"), MAX_LOG_BYTES, 256);
        SharedPreferences preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        enabled = preferences.getBoolean(ENABLED_KEY, false);
        vehicleTracing = preferences.getBoolean("vehicle_trace", false);
        // When diagnostics were left on in an earlier run, marks the restart and records device
        // details again.
        if (enabled) {
            enqueue("diagnostics resumed after activity start", true);
            enqueueDeviceDetails();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(Context context, boolean value) {
        initialize(context);
        // Returns when initialization could not happen (null context) or the value is unchanged,
        // so no duplicate enabled or disabled lines appear.
        if (appContext == null || enabled == value) {
            return;
        }
        if (value) {
            enabled = true;
            appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(ENABLED_KEY, true).apply();
            enqueue("diagnostics enabled", true);
            enqueueDeviceDetails();
            return;
        }
        // The disabled note is still written because enqueue does not check the flag; only the
        // public logging methods do.
        enqueue("diagnostics disabled", true);
        enabled = false;
        appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(ENABLED_KEY, false).apply();
    }

    public static boolean hasLog() {
        return log != null && log.hasLog();
    }

    public static void setExportMetadata(String metadata) {
        if (log != null) {
            log.setMetadata(metadata);
        }
    }

    public static boolean isVehicleTracing() {
        return vehicleTracing;
    }

    public static void setVehicleTracing(boolean value) {
        // The flag changes in memory even before initialize, but it is saved only once a context
        // exists; the marker appears only while diagnostics are on.
        vehicleTracing = value;
        if (appContext != null) {
            appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("vehicle_trace", value).apply();
        }
        logMarker("vehicle-trace=" + value);
    }

    public static Future<Boolean> copyLogTo(OutputStream destination) {
        // Throws instead of returning a failed future when called before initialize.
        if (log == null) {
            throw new IllegalStateException("Diagnostics are not initialized");
        }
        return log.copyTo(destination);
    }

    public static void logMarker(String marker) {
        if (!enabled) {
            return;
        }
        enqueue("marker " + marker, true);
    }

    public static void logKeyEvent(String route, int source, KeyEvent event) {
        if (!enabled) {
            return;
        }
        // Source, action and meta state are printed in hex where noted, e.g. "source=0x401
        // action=DOWN keyCode=redacted repeat=0 meta=0x0".
        emit(route + " device=" + event.getDeviceId() + " source=0x" + Integer.toHexString(source) + " action=" + keyActionToString(event.getAction()) + " keyCode=" + diagnosticKey(event.getKeyCode()) + " repeat=" + event.getRepeatCount() + " meta=0x" + Integer.toHexString(event.getMetaState()));
    }

    public static void logMotionEvent(String route, MotionEvent event) {
        if (!enabled) {
            return;
        }
        StringBuilder builder = new StringBuilder(320);
        builder.append(route).append(" device=").append(event.getDeviceId()).append(" source=0x").append(Integer.toHexString(event.getSource())).append(" action=").append(MotionEvent.actionToString(event.getActionMasked())).append(" pointers=").append(event.getPointerCount()).append(" buttons=0x").append(Integer.toHexString(event.getButtonState())).append(" xAxis=").append(event.getAxisValue(MotionEvent.AXIS_X)).append(" yAxis=").append(event.getAxisValue(MotionEvent.AXIS_Y)).append(" rx=").append(event.getAxisValue(MotionEvent.AXIS_RX)).append(" ry=").append(event.getAxisValue(MotionEvent.AXIS_RY)).append(" z=").append(event.getAxisValue(MotionEvent.AXIS_Z)).append(" rz=").append(event.getAxisValue(MotionEvent.AXIS_RZ)).append(" hatX=").append(event.getAxisValue(MotionEvent.AXIS_HAT_X)).append(" hatY=").append(event.getAxisValue(MotionEvent.AXIS_HAT_Y)).append(" hscroll=").append(event.getAxisValue(MotionEvent.AXIS_HSCROLL)).append(" vscroll=").append(event.getAxisValue(MotionEvent.AXIS_VSCROLL)).append(" scroll=").append(event.getAxisValue(MotionEvent.AXIS_SCROLL));
        // Adds one block for each pointer, such as " p0{id=0,tool=1,x=12.0,y=34.0,pressure=1.0}".
        for (int i = 0; i < event.getPointerCount(); i++) {
            builder.append(" p").append(i).append("{id=").append(event.getPointerId(i)).append(",tool=").append(event.getToolType(i)).append(",x=").append(event.getX(i)).append(",y=").append(event.getY(i)).append(",pressure=").append(event.getPressure(i)).append('}');
        }
        emit(builder.toString());
    }

    private static void enqueueDeviceDetails() {
        enqueue("device manufacturer=" + Build.MANUFACTURER + " model=" + Build.MODEL + " device=" + Build.DEVICE + " sdk=" + Build.VERSION.SDK_INT, true);
    }

    private static String keyActionToString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "DOWN";
            case KeyEvent.ACTION_UP:
                return "UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "MULTIPLE";
            default:
                // Action values other than the three known ones are printed as plain decimals.
                return Integer.toString(action);
        }
    }

    // Only navigation, function and modifier keys are logged verbatim; any other key code is redacted.
    static String diagnosticKey(int keyCode) {
        // Two inclusive ranges, F1 to F12 and DPAD_UP to DPAD_CENTER, plus the listed single keys;
        // KEYCODE_A matches none of these, so it is logged as "redacted".
        if ((keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) || ((keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT || keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT)) {
            return Integer.toString(keyCode);
        }
        return "redacted";
    }

    private static void emit(String details) {
        // Input events are not urgent, so they are flushed in batches of 16 or by the next urgent
        // record.
        enqueue(details, false);
    }

    private static void enqueue(String details, boolean urgent) {
        // Reads the static field once; before initialize the record is discarded and not counted
        // as dropped.
        BoundedDiagnosticLog sink = log;
        if (sink == null) {
            return;
        }
        // Every line begins "wallMs=<epoch ms> uptimeMs=<ms since boot>", and the details follow.
        sink.append("wallMs=" + System.currentTimeMillis() + " uptimeMs=" + SystemClock.uptimeMillis() + " " + details, urgent);
    }
}
