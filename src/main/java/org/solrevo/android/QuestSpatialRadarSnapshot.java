/*
 * Polls native radar frames on a background HandlerThread and hands them to a
 * QuestSpatialRadarView through the UI handler. start reads the native size, allocates one direct
 * byte buffer and two bitmaps, and posts requestRunnable to the worker. That runnable checks
 * readiness, reads mode and score state, copies a frame into the direct buffer and posts
 * presentRunnable. presentRunnable copies the bytes into a bitmap, gives it to the view and
 * schedules the next request. requestOutstanding keeps one frame in flight between the threads,
 * expectedGeneration lets an unchanged frame be skipped, and stop tears down the worker and posts
 * a UI-side reset.
 */
package org.solrevo.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class QuestSpatialRadarSnapshot {

    /**
     * Called on the UI handler with true when frames first start showing, and with false when
     * presentation is cleared.
     */
    interface Listener {
        void onRadarPresentationReady(boolean ready);
    }

    private final QuestSpatialRadarView sink;
    private final Handler uiHandler;
    private final Listener listener;
    /**
     * The two bitmaps alternate, so the one last given to the view is not the one the next copy
     * writes into.
     */
    private final Bitmap[] captureBuffers = new Bitmap[2];
    private int nextBuffer;
    private HandlerThread workerThread;
    private Handler worker;
    private ByteBuffer nativeBuffer;
    private Bitmap pendingTarget;
    /**
     * Generation of the last frame handed on, where 0 means none. It is passed to the native copy,
     * and a returned generation equal to it is treated as no new frame.
     */
    private long expectedGeneration;
    private int width, height, stride, frameBytes, readySamples;
    /**
     * The pending values are read on each poll and sent with the frame. The observed values are
     * the last ones posted to the view, so setDisplayState is posted only when something changes.
     */
    private int pendingDisplayMode = QuestSpatialRadarPolicy.MODE_MAP;
    private int observedDisplayMode = QuestSpatialRadarPolicy.MODE_UNAVAILABLE;
    private boolean pendingScoreAvailable;
    private boolean observedScoreAvailable;
    /**
     * stopped and presentationReady are read on both the worker thread and the UI thread.
     */
    private volatile boolean stopped;
    /**
     * requestOutstanding stays true from the native copy until presentRunnable finishes or the
     * hand-off fails. This stops a second request from overwriting nativeBuffer before its bytes
     * reach a bitmap.
     */
    private boolean started, requestOutstanding;
    private volatile boolean radarReady;
    private volatile boolean presentationReady;

    private final Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the poll when stopped, before start, or while a frame is still being
            // presented. In the last case presentRunnable reschedules polling itself.
            if (stopped || worker == null || requestOutstanding || nativeBuffer == null) {
                return;
            }
            // If the radar or its frame is not ready, all readiness is dropped and polling resumes
            // after 250 ms instead of the usual 100 ms.
            if (!SolreVoActivity.isSpatialRadarReady() || !SolreVoActivity.isSpatialRadarFrameReady()) {
                expectedGeneration = 0L;
                markNotReady();
                schedule(250L);
                return;
            }
            // Readiness must be seen on two polls with no markNotReady between them before any
            // frame is copied. The first sample only reschedules after 100 ms.
            if (!radarReady) {
                readySamples++;
                if (!QuestSpatialRadarPolicy.hasStableReadiness(readySamples)) {
                    schedule(QuestSpatialRadarPolicy.MIN_INTERVAL_MILLIS);
                    return;
                }
                radarReady = true;
            }

            long generation = SolreVoActivity.spatialRadarGeneration();
            // A zero generation means no frame yet. Resetting expectedGeneration to 0 makes any
            // later positive generation count as a new frame.
            if (generation == 0L) {
                expectedGeneration = 0L;
                markNotReady();
                schedule(QuestSpatialRadarPolicy.MIN_INTERVAL_MILLIS);
                return;
            }
            pendingDisplayMode = QuestSpatialRadarPolicy.normalizedDisplayMode(
                    SolreVoActivity.spatialRadarDisplayMode());
            pendingScoreAvailable = SolreVoActivity.isSpatialRadarScoreAvailable();
            // Because normalizedDisplayMode never returns MODE_UNAVAILABLE, the first poll after
            // start or markNotReady always posts the display state.
            if (pendingDisplayMode != observedDisplayMode
                    || pendingScoreAvailable != observedScoreAvailable) {
                observedDisplayMode = pendingDisplayMode;
                observedScoreAvailable = pendingScoreAvailable;
                // These locals fix the values the posted lambda will use, even if the fields
                // change on a later poll.
                int displayModeForUi = pendingDisplayMode;
                boolean scoreAvailableForUi = pendingScoreAvailable;
                if (uiHandler != null) {
                    uiHandler.post(() -> {
                        if (!stopped) {
                            sink.setDisplayState(displayModeForUi, scoreAvailableForUi);
                        }
                    });
                }
            }
            Bitmap target = captureBuffers[nextBuffer];
            // A missing or recycled bitmap counts as not ready, and the poll is retried after 250
            // ms.
            if (target == null || target.isRecycled()) {
                markNotReady();
                schedule(250L);
                return;
            }

            // The flag is set before the native copy so no other request starts while nativeBuffer
            // holds uncopied bytes.
            requestOutstanding = true;
            long committed;
            try {
                committed = SolreVoActivity.copySpatialRadarFrame(
                        nativeBuffer, stride, expectedGeneration);
            } catch (RuntimeException | Error failure) {
                requestOutstanding = false;
                expectedGeneration = 0L;
                markNotReady();
                schedule(QuestSpatialRadarPolicy.MIN_INTERVAL_MILLIS * 5L);
                return;
            }
            // A non-positive result means nothing was copied. Readiness is kept and polling
            // resumes after 100 ms.
            if (committed <= 0L) {
                requestOutstanding = false;
                schedule(QuestSpatialRadarPolicy.MIN_INTERVAL_MILLIS);
                return;
            }
            // The native frame has not advanced since the last hand-off, so nothing is presented.
            if (committed == expectedGeneration) {
                requestOutstanding = false;
                schedule(QuestSpatialRadarPolicy.MIN_INTERVAL_MILLIS);
                return;
            }

            pendingTarget = target;
            // The index advances only when a frame is handed on, so the bitmap on show is never
            // the next target.
            nextBuffer = (nextBuffer + 1) % captureBuffers.length;
            expectedGeneration = committed;
            // With no UI handler, or if the post is rejected, the frame is dropped and polling
            // continues after 100 ms.
            if (uiHandler == null || !uiHandler.post(presentRunnable)) {
                pendingTarget = null;
                requestOutstanding = false;
                schedule(QuestSpatialRadarPolicy.MIN_INTERVAL_MILLIS);
            }
        }
    };

    private final Runnable presentRunnable = new Runnable() {
        @Override
        public void run() {
            // The field is read and then cleared, so it holds no bitmap once this run ends.
            Bitmap completed = pendingTarget;
            pendingTarget = null;
            // After stop the frame is dropped and requestOutstanding is cleared, but nothing is
            // rescheduled, so polling ends.
            if (stopped || completed == null || nativeBuffer == null) {
                requestOutstanding = false;
                return;
            }
            ((Buffer) nativeBuffer).position(0);
            ((Buffer) nativeBuffer).limit(frameBytes);
            // The limit caps the copy at one frame: 128 × 128 × 4 = 65,536 bytes read from
            // position 0. Clearing afterwards resets the position and limit for the next use.
            completed.copyPixelsFromBuffer(nativeBuffer);
            ((Buffer) nativeBuffer).clear();
            // The pending mode and score still match the copied frame, because requestRunnable
            // returns early while requestOutstanding is set.
            sink.acceptSnapshot(
                    completed,
                    pendingDisplayMode,
                    pendingScoreAvailable);
            requestOutstanding = false;
            // Readiness is announced once per ready period. clearPresentationRunnable resets the
            // flag, so the next presented frame announces it again.
            if (!presentationReady) {
                presentationReady = true;
                sink.setRadarReady(true);
                if (listener != null) {
                    listener.onRadarPresentationReady(true);
                }
            }
            // The next poll is scheduled only after this frame has been presented.
            schedule(QuestSpatialRadarPolicy.MIN_INTERVAL_MILLIS);
        }
    };

    QuestSpatialRadarSnapshot(QuestSpatialRadarView sink, Handler uiHandler, Listener listener) {
        this.sink = sink;
        this.uiHandler = uiHandler;
        this.listener = listener;
    }

    /**
     * stop sets stopped permanently, so a stopped instance cannot be started again.
     */
    void start() {
        if (started || stopped || sink == null) {
            return;
        }
        width = SolreVoActivity.spatialRadarWidth();
        height = SolreVoActivity.spatialRadarHeight();
        // Only a 128 × 128 native frame is accepted. Any other size clears presentation and leaves
        // started false, so a later start call tries again.
        if (width != QuestSpatialRadarGeometry.WIDTH || height != QuestSpatialRadarGeometry.HEIGHT) {
            notifyNotReady();
            return;
        }
        stride = width * QuestSpatialRadarGeometry.BYTES_PER_PIXEL;
        frameBytes = stride * height;
        // One buffer sized for a single frame is shared by every request.
        nativeBuffer = ByteBuffer.allocateDirect(frameBytes);
        captureBuffers[0] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        captureBuffers[1] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        expectedGeneration = 0L;
        started = true;
        workerThread = new HandlerThread("QuestRadarFrame");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        worker.post(requestRunnable);
    }

    /**
     * Calling this again does nothing. Worker callbacks are removed, the thread quits after its
     * pending messages, any pending presentRunnable is dropped, and all frame state and buffers
     * are released. The UI-side reset is posted, so presentation readiness is cleared on the UI
     * handler's thread.
     */
    void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        Handler currentWorker = worker;
        worker = null;
        if (currentWorker != null) {
            currentWorker.removeCallbacksAndMessages(null);
        }
        HandlerThread currentThread = workerThread;
        workerThread = null;
        if (currentThread != null) {
            currentThread.quitSafely();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacks(presentRunnable);
        }
        pendingTarget = null;
        requestOutstanding = false;
        expectedGeneration = 0L;
        readySamples = 0;
        radarReady = false;
        observedDisplayMode = QuestSpatialRadarPolicy.MODE_UNAVAILABLE;
        observedScoreAvailable = false;
        nativeBuffer = null;
        captureBuffers[0] = null;
        captureBuffers[1] = null;
        if (uiHandler != null) {
            uiHandler.post(clearPresentationRunnable);
        }
    }

    private final Runnable clearPresentationRunnable = new Runnable() {
        @Override
        public void run() {
            presentationReady = false;
            if (sink != null) {
                sink.setRadarReady(false);
            }
            if (listener != null) {
                listener.onRadarPresentationReady(false);
            }
        }
    };

    /**
     * Resets the two-sample count and the observed state, so the next ready poll sends the display
     * state again. The UI reset is posted only if presentation was ready, so failed polls do not
     * post it over and over.
     */
    private void markNotReady() {
        readySamples = 0;
        radarReady = false;
        observedDisplayMode = QuestSpatialRadarPolicy.MODE_UNAVAILABLE;
        observedScoreAvailable = false;
        if (presentationReady && uiHandler != null) {
            uiHandler.post(clearPresentationRunnable);
        }
    }

    private void notifyNotReady() {
        if (uiHandler != null) {
            uiHandler.post(clearPresentationRunnable);
        }
    }

    /**
     * Does nothing once stopped or before the worker exists, so late callbacks cannot restart
     * polling.
     */
    private void schedule(long delayMillis) {
        Handler currentWorker = worker;
        if (!stopped && currentWorker != null) {
            currentWorker.postDelayed(requestRunnable, delayMillis);
        }
    }
}
