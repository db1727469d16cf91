package org.solrevo.android;

/**
 * Maps native presentation state to a passthrough dimming command: dim while a movie plays and a
 * scene is available, restore otherwise.
 */
final class QuestSpatialPassthroughDimmingController {
  enum Decision {
    KEEP,
    DIM,
    RESTORE
  }

  private boolean dimmingRequested;

  /**
   * Returns DIM or RESTORE only when the wanted state changes. Losing the scene mid-movie returns
   * RESTORE, and repeated calls in the same state return KEEP.
   */
  Decision update(int nativePresentationState, boolean sceneAvailable) {
    boolean shouldDim = sceneAvailable
        && nativePresentationState == QuestSpatialPresentationController.MOVIE;
    if (shouldDim == dimmingRequested) {
      return Decision.KEEP;
    }
    dimmingRequested = shouldDim;
    return shouldDim ? Decision.DIM : Decision.RESTORE;
  }

  /**
   * Returns RESTORE only if dimming was requested.
   */
  Decision cancel() {
    if (!dimmingRequested) {
      return Decision.KEEP;
    }
    dimmingRequested = false;
    return Decision.RESTORE;
  }

  boolean isDimmingRequested() {
    return dimmingRequested;
  }
}
