/*
 * Tracks whether native presentation is in a cinematic state (briefing, movie or score) and
 * reports only the transitions: ENTER on entering, RESTORE on leaving and KEEP otherwise.
 * Out-of-range states count as NONE.
 */
package org.solrevo.android;

/**
 * Converts native presentation state into deterministic platform-lifecycle actions.
 */
final class QuestSpatialPresentationController {
  static final int NONE = 0;
  static final int GAMEPLAY = 1;
  static final int BRIEFING = 2;
  static final int MOVIE = 3;
  static final int SCORE = 4;

  enum Decision {
    KEEP,
    ENTER,
    RESTORE
  }

  private boolean cinematic;
  private int state = NONE;

  /**
   * Repeated cinematic states yield a single ENTER; for example, BRIEFING then MOVIE gives ENTER
   * then KEEP.
   */
  Decision update(int nativeState) {
    final int normalized = nativeState >= NONE && nativeState <= SCORE ? nativeState : NONE;
    state = normalized;
    final boolean cinematicState = normalized == BRIEFING || normalized == MOVIE
        || normalized == SCORE;
    if (cinematicState && !cinematic) {
      cinematic = true;
      return Decision.ENTER;
    }
    if (!cinematicState && cinematic) {
      cinematic = false;
      return Decision.RESTORE;
    }
    return Decision.KEEP;
  }

  /**
   * Returns RESTORE only when a cinematic state is actually being left.
   */
  Decision cancel() {
    state = NONE;
    if (!cinematic) {
      return Decision.KEEP;
    }
    cinematic = false;
    return Decision.RESTORE;
  }

  boolean isCinematic() {
    return cinematic;
  }

  int state() {
    return state;
  }

  /**
   * Secondary panels are allowed only outside briefings, movies and score screens.
   */
  boolean allowsAuxiliaryPanels(int latestNativeState) {
    // Checks the latest raw state as well as the stored flag, so a cinematic state not yet passed
    // to update still hides panels.
    return !cinematic
        && latestNativeState != BRIEFING
        && latestNativeState != MOVIE
        && latestNativeState != SCORE;
  }
}
