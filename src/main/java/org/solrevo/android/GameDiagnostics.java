/*
 * Runs a once-a-second sampler on one shared daemon thread. While input diagnostics are enabled,
 * it keeps native tracing in step with them, forwards native records and periodic memory figures
 * to the diagnostic log, and keeps a small session record in shared preferences. That record holds
 * a session id and a state string, so the next session can log how the previous one ended, along
 * with the system's last process-exit reason on API 30 and above. Only the most recently built
 * instance samples; close() stops sampling and queues its cleanup on the same thread, behind any
 * sample already running.
 */
package org.solrevo.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.libsdl.app.SDLInputDiagnostics;

final class GameDiagnostics implements AutoCloseable {
    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "TDGameDiagnostics");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The session id is the construction time in milliseconds.
     */
    private final long session = System.currentTimeMillis();
    private final Context context;
    private final boolean spatial;
    private final ScheduledFuture<?> tick;
    /**
     * closed and latestLifecycle are volatile because callers outside the worker write them; the
     * other mutable fields are only touched on the worker.
     */
    private volatile boolean closed;
    private volatile String latestLifecycle;
    private String persistedLifecycle;
    private boolean recording;
    private boolean unavailableReported;
    private long lastMemory;
    /**
     * Points at the newest instance; an older instance's samples and cleanup do nothing once a
     * newer one has replaced it.
     */
    private static volatile GameDiagnostics current;

    GameDiagnostics(Context context, boolean spatial) {
        this.context = context.getApplicationContext();
        this.spatial = spatial;
        SDLInputDiagnostics.setExportMetadata(
                "exporting_build=" + BuildConfig.VERSION_NAME
                        + " code=" + BuildConfig.VERSION_CODE
                        + " flavor=" + BuildConfig.FLAVOR
                        + " sdk=" + Build.VERSION.SDK_INT
                        + " model=" + Build.MODEL
                        + "; retained sessions may belong to earlier builds");
        current = this;
        // The first sample runs immediately, then each later one starts one second after the
        // previous one finishes.
        tick = WORKER.scheduleWithFixedDelay(this::sample, 0, 1, TimeUnit.SECONDS);
    }

    private void sample() {
        if (closed || current != this) return;
        try {
            boolean enabled = SDLInputDiagnostics.isEnabled();
            nativeConfigure(enabled, SDLInputDiagnostics.isVehicleTracing());
            if (!enabled) {
                // Turning diagnostics off marks the stored session as stopped once per transition;
                // commit() writes synchronously, which is acceptable on the worker thread.
                if (recording) {
                    context.getSharedPreferences("game_diagnostic_session", Context.MODE_PRIVATE).edit()
                            .putString("state", "recording-stopped").commit();
                }
                recording = false;
                return;
            }
            // Each off-to-on transition logs a new start record, so re-enabling within one session
            // reports this same session as the prior one.
            if (!recording) {
                recording = true;
                recordStart();
            }
            String lifecycle = latestLifecycle;
            // Only a changed state is written, so the same lifecycle state reported several times
            // costs one write.
            if (lifecycle != null && !lifecycle.equals(persistedLifecycle)) {
                context.getSharedPreferences("game_diagnostic_session", Context.MODE_PRIVATE).edit()
                        .putString("state", lifecycle).commit();
                persistedLifecycle = lifecycle;
            }
            // Native code returns newline-separated records; empty lines are skipped.
            String records = nativeDrain();
            if (records != null) {
                for (String record : records.split("\n")) {
                    if (!record.isEmpty()) SDLInputDiagnostics.logMarker(record);
                }
            }
            long now = SystemClock.uptimeMillis();
            // lastMemory starts at zero, so memory is logged on the first enabled sample once
            // uptime is past 5000 ms, and then at most every 5000 ms.
            if (now - lastMemory >= 5_000L) {
                lastMemory = now;
                Runtime runtime = Runtime.getRuntime();
                SDLInputDiagnostics.logMarker("memory java_used="
                        + (runtime.totalMemory() - runtime.freeMemory())
                        + " native_allocated=" + Debug.getNativeHeapAllocatedSize());
            }
        } catch (UnsatisfiedLinkError | RuntimeException error) {
            // A native or runtime error is logged by type once per instance; later failures are
            // silent and sampling continues.
            if (!unavailableReported) {
                unavailableReported = true;
                SDLInputDiagnostics.logMarker("diagnostics unavailable type="
                        + error.getClass().getSimpleName());
            }
        }
    }

    private void recordStart() {
        SharedPreferences prefs = context.getSharedPreferences("game_diagnostic_session", Context.MODE_PRIVATE);
        // The previous session's id and state are read before being overwritten with this session
        // and "running"; a first launch reads 0 and "unknown".
        long prior = prefs.getLong("session", 0);
        String state = prefs.getString("state", "unknown");
        SDLInputDiagnostics.logMarker("session=" + session
                + " package=org.solrevo.android"
                + " version=" + BuildConfig.VERSION_NAME
                + " code=" + BuildConfig.VERSION_CODE
                + " flavor=" + BuildConfig.FLAVOR
                + " spatial_host=" + spatial
                + " prior_session=" + prior
                + " prior_state=" + state
                + " prior_unfinished_is_not_crash_proof=true");
        prefs.edit().putLong("session", session).putString("state", "running").commit();
        if (Build.VERSION.SDK_INT >= 30) recordExitReason();
    }

    private void recordExitReason() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return;
        // Asks for at most one entry: the most recent recorded exit of this package.
        List<ApplicationExitInfo> exits =
                manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 1);
        if (!exits.isEmpty()) {
            ApplicationExitInfo exit = exits.get(0);
            SDLInputDiagnostics.logMarker("previous_process_exit time=" + exit.getTimestamp()
                    + " reason=" + exit.getReason()
                    + " status=" + exit.getStatus()
                    + " pss_kb=" + exit.getPss()
                    + " rss_kb=" + exit.getRss());
        }
    }

    void lifecycle(String state) {
        // Ignored after close(); the value is picked up by the next sample and persisted only
        // while recording.
        if (closed) return;
        SDLInputDiagnostics.logMarker("session=" + session + " lifecycle=" + state);
        latestLifecycle = state;
    }

    @Override
    public void close() {
        closed = true;
        // Passing false lets a sample already in progress finish; the cleanup task queued next
        // runs after it on the single worker.
        tick.cancel(false);
        WORKER.execute(() -> {
            // If a newer instance has taken over, native tracing belongs to it and is left alone.
            if (current != this) return;
            try { nativeConfigure(false, false); } catch (UnsatisfiedLinkError ignored) {}
            SDLInputDiagnostics.logMarker("session=" + session + " activity-destroyed (not necessarily process-exit)");
            if (recording) {
                context.getSharedPreferences("game_diagnostic_session", Context.MODE_PRIVATE).edit()
                        .putString("state", "activity-destroyed").commit();
            }
            current = null;
        });
    }

    private static native void nativeConfigure(boolean enabled, boolean vehicleTracing);
    private static native String nativeDrain();
}
