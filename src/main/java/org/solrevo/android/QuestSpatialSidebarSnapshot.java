/*
 * Runs a polling loop on its own HandlerThread that copies the native sidebar frame and buildable
 * hint into direct buffers, then hands them to QuestSpatialSidebarView on the UI thread. start()
 * sizes the buffers and posts the first poll. A poll normally reschedules itself after 100 to 500
 * ms; when a frame is handed on, presentRunnable on the UI thread schedules the next poll instead.
 * The two threads share requestOutstanding and pendingTarget. stopped is never reset, so stop()
 * ends the loop for this instance for good.
 */
package org.solrevo.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Polls the native sidebar frame and buildable hint on a worker thread and
 * hands completed frames to the sidebar view on the UI thread.
 */
final class QuestSpatialSidebarSnapshot {
  interface Listener {
    void onSidebarPresentationReady(boolean ready);
  }

  private final QuestSpatialSidebarView sink;
  private final Handler uiHandler;
  private final Listener listener;
  private final Bitmap[] captureBuffers = new Bitmap[2];
  /**
   * One worker poll. It passes the generation last handed on to the native copy, which returns
   * that same number when nothing changed. Example: with expectedGeneration 0, a return of 5 sends
   * a frame and stores 5; a later return of 5 just waits 100 ms; a return of 0 or less resets the
   * expectation to 0, so the next new frame is taken.
   */
  private final Runnable requestRunnable = new Runnable() {
    @Override public void run() {
      // While a frame is out, this step schedules nothing. presentRunnable restarts the loop after
      // it has read nativeBuffer, so the worker does not write into the buffer during that copy.
      if (stopped || worker == null || requestOutstanding) {
        return;
      }
      // When the native side is not ready, dropping the expected generation lets the first frame
      // after recovery through.
      if (!SolreVoActivity.isSpatialSidebarReady() || nativeBuffer == null) {
        expectedGeneration = 0L;
        notifyNotReady();
        schedule(250L);
        return;
      }
      pollBuildableHint();
      long currentGeneration = SolreVoActivity.spatialSidebarGeneration();
      if (currentGeneration == 0L) {
        expectedGeneration = 0L;
        notifyNotReady();
        schedule(250L);
        return;
      }

      Bitmap target = captureBuffers[nextBuffer];
      if (target == null || target.isRecycled()) {
        notifyNotReady();
        schedule(250L);
        return;
      }
      requestOutstanding = true;
      final long returnedGeneration;
      try {
        returnedGeneration = SolreVoActivity.copySpatialSidebarFrame(
            nativeBuffer, stride, expectedGeneration);
      } catch (RuntimeException | Error nativeDefect) {
        requestOutstanding = false;
        expectedGeneration = 0L;
        notifyNotReady();
        schedule(500L);
        return;
      }
      if (returnedGeneration <= 0L) {
        requestOutstanding = false;
        expectedGeneration = 0L;
        schedule(100L);
        return;
      }
      if (returnedGeneration == expectedGeneration) {
        requestOutstanding = false;
        schedule(100L);
        return;
      }
      pendingTarget = target;
      // Advanced only when a frame is handed on, so the bitmap on show is never the next target.
      nextBuffer = (nextBuffer + 1) % captureBuffers.length;
      expectedGeneration = returnedGeneration;
      // If the post fails, the frame is dropped and polling resumes, with nextBuffer already
      // advanced.
      if (uiHandler == null || !uiHandler.post(presentRunnable)) {
        pendingTarget = null;
        requestOutstanding = false;
        schedule(100L);
      }
    }
  };
  private final Runnable presentHintRunnable = new Runnable() {
    @Override public void run() {
      // Taken and cleared in one step, so a newer hint stored meanwhile by the worker is kept.
      QuestSpatialSidebarHint hint = pendingHint.getAndSet(null);
      if (!stopped && sink != null && hint != null) {
        sink.acceptBuildableHint(hint);
      }
    }
  };
  /**
   * UI-thread half of a frame. It copies frameBytes from nativeBuffer into the capture bitmap,
   * passes the bitmap to the view, then releases the worker and schedules the next poll. Only the
   * first frame after a reset flips presentationReady and notifies the view and the listener.
   */
  private final Runnable presentRunnable = new Runnable() {
    @Override public void run() {
      Bitmap completed = pendingTarget;
      pendingTarget = null;
      if (stopped || completed == null || nativeBuffer == null) {
        requestOutstanding = false;
        return;
      }
      ((Buffer) nativeBuffer).position(0);
      ((Buffer) nativeBuffer).limit(frameBytes);
      completed.copyPixelsFromBuffer(nativeBuffer);
      ((Buffer) nativeBuffer).clear();
      sink.acceptFrame(completed);
      requestOutstanding = false;
      if (!presentationReady) {
        presentationReady = true;
        sink.setFrameReady(true);
        if (listener != null) {
          listener.onSidebarPresentationReady(true);
        }
      }
      schedule(100L);
    }
  };
  /**
   * Posted by notifyNotReady and stop(). Resetting presentationReady lets the next presented frame
   * report ready again.
   */
  private final Runnable clearPresentationRunnable = new Runnable() {
    @Override public void run() {
      presentationReady = false;
      if (sink != null) {
        sink.setFrameReady(false);
        sink.clearBuildableHint();
      }
      if (listener != null) {
        listener.onSidebarPresentationReady(false);
      }
    }
  };

  private int width;
  private int height;
  private int stride;
  private int frameBytes;
  private int nextBuffer;
  private ByteBuffer nativeBuffer;
  private ByteBuffer hintBuffer;
  private final AtomicReference<QuestSpatialSidebarHint> pendingHint = new AtomicReference<>();
  private Bitmap pendingTarget;
  private HandlerThread workerThread;
  private Handler worker;
  private boolean started;
  private volatile boolean stopped;
  private boolean requestOutstanding;
  private boolean presentationReady;
  private long expectedGeneration;
  private long expectedHintGeneration;

  QuestSpatialSidebarSnapshot(
      QuestSpatialSidebarView sink, Handler uiHandler, Listener listener) {
    this.sink = sink;
    this.uiHandler = uiHandler;
    this.listener = listener;
  }

  /**
   * Only a frame matching the geometry constants is used. On a mismatch, started stays false, so a
   * later start() can try again. Example: at 4 bytes per pixel and width 200, stride is 800 and
   * frameBytes is 800 times height. If the native hint size does not match, hintBuffer stays null
   * and hint polling is skipped.
   */
  void start() {
    if (started || stopped || sink == null) {
      return;
    }
    width = SolreVoActivity.spatialSidebarWidth();
    height = SolreVoActivity.spatialSidebarHeight();
    if (width != QuestSpatialSidebarGeometry.WIDTH || height != QuestSpatialSidebarGeometry.HEIGHT) {
      notifyNotReady();
      return;
    }
    stride = width * QuestSpatialSidebarGeometry.BYTES_PER_PIXEL;
    frameBytes = stride * height;
    nativeBuffer = ByteBuffer.allocateDirect(frameBytes);
    if (SolreVoActivity.spatialSidebarHintSize() == QuestSpatialSidebarHint.BYTES) {
      hintBuffer = ByteBuffer.allocateDirect(QuestSpatialSidebarHint.BYTES);
    }
    captureBuffers[0] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    captureBuffers[1] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    expectedGeneration = 0L;
    expectedHintGeneration = 0L;
    started = true;
    workerThread = new HandlerThread("QuestSidebarFrame");
    workerThread.start();
    worker = new Handler(workerThread.getLooper());
    worker.post(requestRunnable);
  }

  /**
   * Only the first call acts. stopped is set before teardown, so a poll already running bails at
   * its next check. Queued polls and presents are then removed, buffers and bitmaps are dropped,
   * native state is cleared if asked, and the UI reset is posted.
   */
  void stop(boolean clearNativeState) {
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
      uiHandler.removeCallbacks(presentHintRunnable);
    }
    pendingTarget = null;
    requestOutstanding = false;
    expectedGeneration = 0L;
    expectedHintGeneration = 0L;
    nativeBuffer = null;
    hintBuffer = null;
    pendingHint.set(null);
    captureBuffers[0] = null;
    captureBuffers[1] = null;
    if (clearNativeState) {
      SolreVoActivity.clearSpatialSidebar();
    }
    if (uiHandler != null) {
      uiHandler.post(clearPresentationRunnable);
    }
  }

  /**
   * Uses the same generation scheme as frames, but a negative or unchanged generation is ignored
   * without resetting the expectation, and a throwing native call only skips this poll. A new hint
   * is parsed here and passed to the UI through pendingHint.
   */
  private void pollBuildableHint() {
    // Read once, because stop() can null the field on the UI thread during this poll.
    ByteBuffer hints = hintBuffer;
    if (hints == null || stopped) {
      return;
    }
    long hintGeneration;
    try {
      hintGeneration =
          SolreVoActivity.copySpatialSidebarHint(hints, expectedHintGeneration);
    } catch (RuntimeException | Error nativeDefect) {
      return;
    }
    if (hintGeneration < 0L || hintGeneration == expectedHintGeneration) {
      return;
    }
    expectedHintGeneration = hintGeneration;
    pendingHint.set(QuestSpatialSidebarHint.parse(hints));
    ((Buffer) hints).clear();
    if (uiHandler != null) {
      uiHandler.post(presentHintRunnable);
    }
  }

  /**
   * Posts only while the view shows ready, so repeated not-ready polls add nothing to the UI
   * queue.
   */
  private void notifyNotReady() {
    if (!presentationReady || uiHandler == null) {
      return;
    }
    uiHandler.post(clearPresentationRunnable);
  }

  /**
   * Reads worker once because stop() nulls it; after stop() nothing more is posted.
   */
  private void schedule(long delayMillis) {
    Handler currentWorker = worker;
    if (stopped || currentWorker == null) {
      return;
    }
    currentWorker.postDelayed(requestRunnable, delayMillis);
  }
}
