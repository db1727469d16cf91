/*
 * Decides whether and how a controller vibration should play for a game event, without touching
 * hardware. normalizedMode and normalizedEvent first fold raw integers into known values, and
 * every other method works on those results. An unrecognized mode falls back to subtle, while an
 * unrecognized event means no vibration. pulsePlan bundles the pulse count, spacing, per-event
 * cooldown and warning flag for one event. QuestSpatialHapticsRateLimiter also reads the interval
 * constants here.
 */
package org.solrevo.android;

/**
 * Pure policy for Quest controller vibration. This class contains no hardware calls.
 */
final class QuestSpatialHapticsPolicy {
  static final int MODE_OFF = 0;
  static final int MODE_SUBTLE = 1;
  static final int MODE_NORMAL = 2;
  static final int DEFAULT_MODE = MODE_SUBTLE;

  static final int EVENT_NONE = 0;
  static final int EVENT_ACCEPTED_COMMAND = 1;
  static final int EVENT_CONSTRUCTION_COMPLETE = 2;
  static final int EVENT_UNIT_LOST = 3;
  static final int EVENT_BASE_UNDER_ATTACK = 4;
  static final int EVENT_RADAR_POWER_LOSS = 5;

  /**
   * Shared cooldown across all warning events, applied on top of each event's own interval.
   */
  static final long WARNING_GLOBAL_MIN_INTERVAL_MILLIS = 650L;
  static final long ACCEPTED_COMMAND_MIN_INTERVAL_MILLIS = 250L;
  static final long CONSTRUCTION_COMPLETE_MIN_INTERVAL_MILLIS = 1100L;
  static final long UNIT_LOST_MIN_INTERVAL_MILLIS = 1400L;
  static final long BASE_UNDER_ATTACK_MIN_INTERVAL_MILLIS = 2400L;
  static final long RADAR_POWER_LOSS_MIN_INTERVAL_MILLIS = 2000L;

  private QuestSpatialHapticsPolicy() {
  }

  /**
   * An invalid mode such as 7 or -1 becomes DEFAULT_MODE, so a corrupted setting still vibrates
   * subtly instead of turning off.
   */
  static int normalizedMode(int mode) {
    switch (mode) {
      case MODE_OFF:
      case MODE_SUBTLE:
      case MODE_NORMAL:
        return mode;
      default:
        return DEFAULT_MODE;
    }
  }

  static int normalizedEvent(int event) {
    switch (event) {
      case EVENT_ACCEPTED_COMMAND:
      case EVENT_CONSTRUCTION_COMPLETE:
      case EVENT_UNIT_LOST:
      case EVENT_BASE_UNDER_ATTACK:
      case EVENT_RADAR_POWER_LOSS:
        return event;
      case EVENT_NONE:
      default:
        // Unknown or corrupted events must never trigger a vibration.
        return EVENT_NONE;
    }
  }

  /**
   * Every known event except EVENT_ACCEPTED_COMMAND counts as a warning and so falls under the
   * shared warning cooldown.
   */
  static boolean isWarning(int event) {
    switch (normalizedEvent(event)) {
      case EVENT_CONSTRUCTION_COMPLETE:
      case EVENT_UNIT_LOST:
      case EVENT_BASE_UNDER_ATTACK:
      case EVENT_RADAR_POWER_LOSS:
        return true;
      case EVENT_ACCEPTED_COMMAND:
      case EVENT_NONE:
      default:
        return false;
    }
  }

  static boolean shouldPulse(int mode, int event, boolean missionActive,
      boolean controllerAvailable) {
    return normalizedMode(mode) != MODE_OFF && normalizedEvent(event) != EVENT_NONE
        && missionActive && controllerAvailable;
  }

  /**
   * Uses the same mode check as shouldPulse but gates on game lifecycle flags instead of a
   * specific event.
   */
  static boolean shouldPoll(int mode, boolean spatialGameStarted, boolean missionActive,
      boolean fallbackStarted, boolean finishing) {
    return normalizedMode(mode) != MODE_OFF && spatialGameStarted && missionActive
        && !fallbackStarted && !finishing;
  }

  /**
   * Example: MODE_NORMAL with EVENT_BASE_UNDER_ATTACK gives two pulses 135 ms apart, a 2400 ms
   * interval and warning set. MODE_SUBTLE with the same event gives one pulse with zero spacing.
   * Off mode or an unknown event returns the shared NONE plan.
   */
  static PulsePlan pulsePlan(int mode, int event) {
    int normalizedMode = normalizedMode(mode);
    int normalizedEvent = normalizedEvent(event);
    if (normalizedMode == MODE_OFF || normalizedEvent == EVENT_NONE) {
      return PulsePlan.NONE;
    }

    boolean normal = normalizedMode == MODE_NORMAL;
    int pulseCount;
    long pulseSpacingMillis;
    switch (normalizedEvent) {
      case EVENT_ACCEPTED_COMMAND:
        pulseCount = 1;
        pulseSpacingMillis = 0L;
        break;
      case EVENT_CONSTRUCTION_COMPLETE:
      case EVENT_UNIT_LOST:
      case EVENT_RADAR_POWER_LOSS:
        pulseCount = normal ? 2 : 1;
        pulseSpacingMillis = normal ? 105L : 0L;
        break;
      case EVENT_BASE_UNDER_ATTACK:
        pulseCount = normal ? 2 : 1;
        pulseSpacingMillis = normal ? 135L : 0L;
        break;
      case EVENT_NONE:
      default:
        return PulsePlan.NONE;
    }
    return new PulsePlan(pulseCount, pulseSpacingMillis, minimumIntervalMillis(normalizedEvent),
        isWarning(normalizedEvent));
  }

  /**
   * Unknown events get Long.MAX_VALUE, which no elapsed time can reach.
   */
  static long minimumIntervalMillis(int event) {
    switch (normalizedEvent(event)) {
      case EVENT_ACCEPTED_COMMAND:
        return ACCEPTED_COMMAND_MIN_INTERVAL_MILLIS;
      case EVENT_CONSTRUCTION_COMPLETE:
        return CONSTRUCTION_COMPLETE_MIN_INTERVAL_MILLIS;
      case EVENT_UNIT_LOST:
        return UNIT_LOST_MIN_INTERVAL_MILLIS;
      case EVENT_BASE_UNDER_ATTACK:
        return BASE_UNDER_ATTACK_MIN_INTERVAL_MILLIS;
      case EVENT_RADAR_POWER_LOSS:
        return RADAR_POWER_LOSS_MIN_INTERVAL_MILLIS;
      case EVENT_NONE:
      default:
        return Long.MAX_VALUE;
    }
  }

  /**
   * Immutable description of one vibration: the pulse count, the gap between pulses, the cooldown
   * before the same event may repeat, and whether the warning cooldown applies.
   */
  static final class PulsePlan {
    static final PulsePlan NONE = new PulsePlan(0, 0L, Long.MAX_VALUE, false);

    final int pulseCount;
    final long pulseSpacingMillis;
    final long minimumIntervalMillis;
    final boolean warning;

    PulsePlan(int pulseCount, long pulseSpacingMillis, long minimumIntervalMillis,
        boolean warning) {
      this.pulseCount = pulseCount;
      this.pulseSpacingMillis = pulseSpacingMillis;
      this.minimumIntervalMillis = minimumIntervalMillis;
      this.warning = warning;
    }
  }
}
