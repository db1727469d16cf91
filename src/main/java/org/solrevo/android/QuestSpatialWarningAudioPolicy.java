/*
 * Maps raw mode and event integers onto decisions for warning earcons: out-of-range values fold to
 * safe defaults, then each event gets a minimum repeat interval and each mode an asset path and
 * volume. All methods are static and keep no state, so they can be called in any order, and each
 * lookup method normalizes its inputs first so unknown codes never reach a lookup.
 */
package org.solrevo.android;

/** Pure timing and selection policy for combat spatial-panel earcons. */
public final class QuestSpatialWarningAudioPolicy {
  public static final int MODE_OFF = 0;
  public static final int MODE_SUBTLE = 1;
  public static final int MODE_NORMAL = 2;
  /**
   * Unknown modes fall back to this subtle level through normalizedMode.
   */
  public static final int DEFAULT_MODE = MODE_SUBTLE;

  public static final int EVENT_NONE = 0;
  public static final int EVENT_ACCEPTED_COMMAND = 1;
  public static final int EVENT_CONSTRUCTION_COMPLETE = 2;
  public static final int EVENT_UNIT_LOST = 3;
  public static final int EVENT_BASE_UNDER_ATTACK = 4;
  public static final int EVENT_RADAR_POWER_LOSS = 5;

  public static final long ACCEPTED_COMMAND_MIN_INTERVAL_MILLIS = 200L;
  public static final long CONSTRUCTION_COMPLETE_MIN_INTERVAL_MILLIS = 1_000L;
  public static final long UNIT_LOST_MIN_INTERVAL_MILLIS = 1_500L;
  public static final long BASE_UNDER_ATTACK_MIN_INTERVAL_MILLIS = 5_000L;
  public static final long RADAR_POWER_LOSS_MIN_INTERVAL_MILLIS = 5_000L;
  public static final long WARNING_GLOBAL_MIN_INTERVAL_MILLIS = 750L;

  public static final float EARCON_SUBTLE_VOLUME = 0.18f;
  public static final float EARCON_NORMAL_VOLUME = 0.28f;

  /**
   * Prefix joined with one of the two asset names below to form the full asset path.
   */
  public static final String EARCON_ASSET_PATH = "sounds/quest_spatial_warning_earcon_";
  public static final String EARCON_SUBTLE_ASSET_NAME = "subtle.wav";
  public static final String EARCON_NORMAL_ASSET_NAME = "normal.wav";

  private QuestSpatialWarningAudioPolicy() {}

  /**
   * Passes the three known modes through and maps any other value, negatives included, to
   * MODE_SUBTLE rather than MODE_OFF.
   */
  public static int normalizedMode(int mode) {
    return switch (mode) {
      case MODE_OFF, MODE_SUBTLE, MODE_NORMAL -> mode;
      default -> MODE_SUBTLE;
    };
  }

  public static int normalizedEvent(int event) {
    // Relies on event codes 1 to 5 being contiguous; EVENT_NONE and anything outside that range
    // become EVENT_NONE.
    if (event >= EVENT_ACCEPTED_COMMAND && event <= EVENT_RADAR_POWER_LOSS) {
      return event;
    }
    return EVENT_NONE;
  }

  public static boolean isWarning(int event) {
    int safeEvent = normalizedEvent(event);
    // Accepted commands are excluded, so only four of the five events count as warnings and can
    // produce sound.
    return safeEvent == EVENT_CONSTRUCTION_COMPLETE
        || safeEvent == EVENT_UNIT_LOST
        || safeEvent == EVENT_BASE_UNDER_ATTACK
        || safeEvent == EVENT_RADAR_POWER_LOSS;
  }

  public static long minimumIntervalMillis(int event) {
    return switch (normalizedEvent(event)) {
      case EVENT_ACCEPTED_COMMAND -> ACCEPTED_COMMAND_MIN_INTERVAL_MILLIS;
      case EVENT_CONSTRUCTION_COMPLETE -> CONSTRUCTION_COMPLETE_MIN_INTERVAL_MILLIS;
      case EVENT_UNIT_LOST -> UNIT_LOST_MIN_INTERVAL_MILLIS;
      case EVENT_BASE_UNDER_ATTACK -> BASE_UNDER_ATTACK_MIN_INTERVAL_MILLIS;
      case EVENT_RADAR_POWER_LOSS -> RADAR_POWER_LOSS_MIN_INTERVAL_MILLIS;
      // EVENT_NONE and unknown codes get Long.MAX_VALUE, an interval no elapsed-time check can
      // reach.
      default -> Long.MAX_VALUE;
    };
  }

  public static String earconAssetPath(int mode) {
    // Only MODE_NORMAL selects the louder asset; MODE_OFF and MODE_SUBTLE both map to the subtle
    // file.
    String level = normalizedMode(mode) == MODE_NORMAL
        ? EARCON_NORMAL_ASSET_NAME
        : EARCON_SUBTLE_ASSET_NAME;
    return EARCON_ASSET_PATH + level;
  }

  public static float earconVolume(int mode, int event) {
    int safeMode = normalizedMode(mode);
    int safeEvent = normalizedEvent(event);
    // Off mode and non-warning events, accepted commands included, yield zero volume, which the
    // earcon owner treats as a rejected event.
    if (safeMode == MODE_OFF || !isWarning(safeEvent)) {
      return 0f;
    }

    float base = safeMode == MODE_NORMAL ? EARCON_NORMAL_VOLUME : EARCON_SUBTLE_VOLUME;
    // Scales the mode's base per event: construction complete in subtle mode plays at 0.18 × 0.80
    // = 0.144, while base under attack plays at the full 0.18, or 0.28 in normal mode.
    return switch (safeEvent) {
      case EVENT_CONSTRUCTION_COMPLETE -> base * 0.80f;
      case EVENT_UNIT_LOST -> base * 0.90f;
      case EVENT_BASE_UNDER_ATTACK -> base;
      case EVENT_RADAR_POWER_LOSS -> base * 0.85f;
      default -> 0f;
    };
  }
}
