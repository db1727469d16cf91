/*
 * Plays a spatialized warning sound on a scene entity after a chain of checks, and reports which
 * check stopped it through Result. play() asks the policy for mode, event, volume and asset path,
 * then applies per-event and global rate limits kept in timestamp fields, loads or reuses a cached
 * audio asset tied to one scene and path, and records the time only after playback returns. All
 * public methods synchronize on the instance, so they share the timestamps and cached asset safely
 * between threads. reset() clears only rate-limit history, while stop() also destroys and drops
 * the cached asset.
 */
package org.solrevo.android;

import com.meta.spatial.core.Entity;
import com.meta.spatial.runtime.Scene;
import com.meta.spatial.runtime.SceneAudioAsset;

/** Small non-blocking owner for the optional spatial warning earcon. */
public final class QuestSpatialWarningEarcon {
  public enum Result {
    REJECTED_OFF,
    REJECTED_LIFECYCLE,
    REJECTED_EVENT,
    REJECTED_RATE_LIMIT,
    REJECTED_SCENE,
    REJECTED_ASSET,
    PLAYED,
    FAILED,
  }

  /**
   * Sentinel meaning nothing has been accepted yet; reset() writes it into every slot so the next
   * warning passes the rate limit.
   */
  private static final long NO_TIME = Long.MIN_VALUE;

  /**
   * Indexed directly by normalized event code, so it needs one slot per code from EVENT_NONE up to
   * EVENT_RADAR_POWER_LOSS.
   */
  private final long[] lastEventMillis = new long[QuestSpatialWarningAudioPolicy.EVENT_RADAR_POWER_LOSS + 1];
  /**
   * Time of the last played warning of any type, used for the shared 750 ms spacing.
   */
  private long lastWarningMillis;

  /**
   * Cached asset, reused only while assetScene and assetPath still match the request.
   */
  private SceneAudioAsset asset;
  private Scene assetScene;
  private String assetPath;

  public QuestSpatialWarningEarcon() {
    // Starts every timestamp at NO_TIME; Java's default of zero would make warnings at clock
    // values under their interval look rate-limited.
    reset();
  }

  public synchronized Result play(
      int mode,
      int event,
      boolean spatialGameStarted,
      boolean missionActive,
      boolean activityActive,
      Scene scene,
      Entity commandWorkspace,
      long nowMillis) {
    // Checks run in a fixed order, so the returned Result names the first condition that failed.
    int safeMode = QuestSpatialWarningAudioPolicy.normalizedMode(mode);
    int safeEvent = QuestSpatialWarningAudioPolicy.normalizedEvent(event);
    if (safeMode == QuestSpatialWarningAudioPolicy.MODE_OFF) {
      return Result.REJECTED_OFF;
    }
    if (!QuestSpatialWarningAudioPolicy.isWarning(safeEvent)) {
      return Result.REJECTED_EVENT;
    }
    // A negative clock alone is rejected without touching history, but any inactive lifecycle flag
    // also wipes rate-limit state so the next session starts with no cooldowns.
    if (!spatialGameStarted || !missionActive || !activityActive || nowMillis < 0L) {
      if (!spatialGameStarted || !missionActive || !activityActive) {
        reset();
      }
      return Result.REJECTED_LIFECYCLE;
    }
    if (scene == null || commandWorkspace == null) {
      return Result.REJECTED_SCENE;
    }
    // Rate limiting is checked before the asset is loaded, so suppressed warnings cause no loading
    // work.
    if (!canAccept(safeEvent, nowMillis)) {
      return Result.REJECTED_RATE_LIMIT;
    }

    float volume = QuestSpatialWarningAudioPolicy.earconVolume(safeMode, safeEvent);
    // With a non-off mode and a warning event the policy always gives a positive volume, so this
    // branch only guards policy changes.
    if (volume <= 0f) {
      return Result.REJECTED_EVENT;
    }
    String path = QuestSpatialWarningAudioPolicy.earconAssetPath(safeMode);
    try {
      if (!ensureAsset(scene, path)) {
        return Result.REJECTED_ASSET;
      }
      scene.playSound(asset, commandWorkspace, volume);
      // Timestamps are recorded only after playSound returns, so a failed load or playback starts
      // no cooldown.
      recordAccepted(safeEvent, nowMillis);
      return Result.PLAYED;
    } catch (Throwable ignored) {
      return Result.FAILED;
    }
  }

  /**
   * Clears only timing state; the cached asset survives and is reused by the next play.
   */
  public synchronized void reset() {
    for (int i = 0; i < lastEventMillis.length; ++i) {
      lastEventMillis[i] = NO_TIME;
    }
    lastWarningMillis = NO_TIME;
  }

  public synchronized void stop() {
    reset();
    // Destroy failures are swallowed and the fields are still nulled, so after stop no asset stays
    // cached.
    if (asset != null) {
      try {
        asset.destroy();
      } catch (Throwable ignored) {
        // Best-effort cleanup; never leak the managed player into the next mission.
      }
    }
    asset = null;
    assetScene = null;
    assetPath = null;
  }

  private boolean ensureAsset(Scene scene, String path) {
    // Fast path: the same scene instance, the same path and a live handle reuse the asset, and its
    // spatialization flag still decides success.
    if (asset != null && assetScene == scene && path.equals(assetPath) && asset.getHandle() != 0L) {
      return asset.getCanBeSpatialized();
    }
    if (asset != null) {
      try {
        asset.destroy();
      } catch (Throwable ignored) {
        // Best-effort cleanup before loading a replacement asset.
      }
      asset = null;
      assetScene = null;
      assetPath = null;
    }
    try {
      // The spatial interface is set on the shared companion from this scene before each load.
      SceneAudioAsset.Companion.setSpatialInterface(scene.getSpatialInterface());
      SceneAudioAsset loaded = SceneAudioAsset.Companion.loadLocalFile(path);
      // A load with no handle or without spatialization support is destroyed at once, and play
      // reports it as REJECTED_ASSET.
      if (loaded == null || loaded.getHandle() == 0L || !loaded.getCanBeSpatialized()) {
        if (loaded != null) {
          loaded.destroy();
        }
        return false;
      }
      asset = loaded;
      assetScene = scene;
      assetPath = path;
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean canAccept(int event, long nowMillis) {
    // Per-event check first: a unit loss at 2,000 ms after one at 1,000 ms fails the 1,500 ms
    // interval.
    long last = lastEventMillis[event];
    if (last != NO_TIME
        && !elapsedAtLeast(nowMillis, last, QuestSpatialWarningAudioPolicy.minimumIntervalMillis(event))) {
      return false;
    }
    // Then the global check: base under attack at 1,500 ms after a construction warning at 1,000
    // ms is refused, since only 500 of the required 750 ms have passed.
    return lastWarningMillis == NO_TIME
        || elapsedAtLeast(
            nowMillis, lastWarningMillis, QuestSpatialWarningAudioPolicy.WARNING_GLOBAL_MIN_INTERVAL_MILLIS);
  }

  private void recordAccepted(int event, long nowMillis) {
    lastEventMillis[event] = nowMillis;
    lastWarningMillis = nowMillis;
  }

  private static boolean elapsedAtLeast(long now, long then, long interval) {
    // A clock that moved backwards counts as not elapsed, so warnings stay suppressed until now
    // again reaches the recorded time plus the interval.
    return now >= then && now - then >= interval;
  }
}
