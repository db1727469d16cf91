/*
 * Tracks the launch panel through waiting, visible, revealing and finished or cancelled, under one
 * lock so callers on different threads see the same state. start() arms it and panelAttached()
 * marks the panel shown. evaluate() decides on each check whether to reveal, and beginReveal()
 * then finish() complete the reveal. cancel() ends it from any state other than FINISHED.
 */
package org.solrevo.android;

/** Thread-safe lifecycle gate for the blocking spatial launch panel. */
final class QuestSpatialSplashController {
  static final long MIN_VISIBLE_MILLIS = 1_200L;
  static final long MAX_STARTUP_MILLIS = 5_000L;
  static final long PANEL_ATTACH_GRACE_MILLIS = 750L;

  enum State {
    WAITING_FOR_PANEL,
    VISIBLE,
    REVEALING,
    FINISHED,
    CANCELLED
  }

  enum Decision {
    WAIT,
    REVEAL
  }

  private long startedAtMillis;
  private long visibleAtMillis;
  /**
   * Starts as FINISHED, so nothing blocks until start() is called.
   */
  private State state = State.FINISHED;

  synchronized void start(long nowMillis) {
    startedAtMillis = nowMillis;
    visibleAtMillis = -1L;
    state = State.WAITING_FOR_PANEL;
  }

  synchronized boolean panelAttached(long nowMillis) {
    if (state != State.WAITING_FOR_PANEL) {
      return false;
    }
    visibleAtMillis = nowMillis;
    state = State.VISIBLE;
    return true;
  }

  /**
   * Five seconds after start it reveals in any active state. Before the panel attaches, it reveals
   * once the game is ready or 750 ms have passed. After attaching, it needs both a ready game and
   * 1200 ms of visibility. Example: start at 0, attach at 300, game ready at 900 gives a reveal
   * from 1500.
   */
  synchronized Decision evaluate(long nowMillis, boolean gameReady) {
    if (state != State.WAITING_FOR_PANEL && state != State.VISIBLE) {
      return Decision.WAIT;
    }
    if (nowMillis - startedAtMillis >= MAX_STARTUP_MILLIS) {
      return Decision.REVEAL;
    }
    if (state == State.WAITING_FOR_PANEL) {
      return !gameReady && nowMillis - startedAtMillis < PANEL_ATTACH_GRACE_MILLIS
          ? Decision.WAIT
          : Decision.REVEAL;
    }
    return gameReady && nowMillis - visibleAtMillis >= MIN_VISIBLE_MILLIS
        ? Decision.REVEAL
        : Decision.WAIT;
  }

  synchronized boolean beginReveal() {
    if (state != State.WAITING_FOR_PANEL && state != State.VISIBLE) {
      return false;
    }
    state = State.REVEALING;
    return true;
  }

  synchronized void finish() {
    if (state == State.REVEALING) {
      state = State.FINISHED;
    }
  }

  synchronized void cancel() {
    if (state != State.FINISHED) {
      state = State.CANCELLED;
    }
  }

  synchronized State state() {
    return state;
  }

  synchronized boolean blocksGamePresentation() {
    return state == State.WAITING_FOR_PANEL
        || state == State.VISIBLE
        || state == State.REVEALING;
  }
}
