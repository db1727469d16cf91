/*
 * Shows the toolbar panel only during an active mission with no blocking splash, no cinematic and
 * no fallback started.
 */
package org.solrevo.android;

final class QuestSpatialToolbarPolicy {
  private QuestSpatialToolbarPolicy() {}

  static boolean shouldShowPanel(
      boolean missionActive,
      boolean splashBlocking,
      boolean cinematic,
      boolean fallbackStarted) {
    return missionActive && !splashBlocking && !cinematic && !fallbackStarted;
  }
}
