/*
 * Records the last accepted time per event and for warnings as a group, and admits an event only
 * when its own interval and, for warnings, the shared warning interval have both elapsed.
 */
package org.solrevo.android;

/**
 * Monotonic per-event and warning-global throttling.
 */
final class QuestSpatialHapticsRateLimiter {
  private static final long NO_TIME = Long.MIN_VALUE;

  /**
   * Indexed by normalized event code; slot 0 for EVENT_NONE is never written.
   */
  private final long[] lastEventMillis = new long[QuestSpatialHapticsPolicy.EVENT_RADAR_POWER_LOSS + 1];
  private long lastWarningMillis = NO_TIME;

  QuestSpatialHapticsRateLimiter() {
    reset();
  }

  /**
   * Example: EVENT_UNIT_LOST is accepted at 1000 ms. EVENT_BASE_UNDER_ATTACK at 1300 is refused
   * because only 300 of the 650 warning ms have passed, and it is accepted at 1650. A refused call
   * records nothing.
   */
  boolean tryAccept(int event, long nowMillis) {
    int normalizedEvent = QuestSpatialHapticsPolicy.normalizedEvent(event);
    if (normalizedEvent == QuestSpatialHapticsPolicy.EVENT_NONE || nowMillis < 0L) {
      return false;
    }

    long lastEventTime = lastEventMillis[normalizedEvent];
    if (lastEventTime != NO_TIME && !elapsedAtLeast(nowMillis, lastEventTime,
        QuestSpatialHapticsPolicy.minimumIntervalMillis(normalizedEvent))) {
      return false;
    }
    if (QuestSpatialHapticsPolicy.isWarning(normalizedEvent) && lastWarningMillis != NO_TIME
        && !elapsedAtLeast(nowMillis, lastWarningMillis,
            QuestSpatialHapticsPolicy.WARNING_GLOBAL_MIN_INTERVAL_MILLIS)) {
      return false;
    }

    lastEventMillis[normalizedEvent] = nowMillis;
    if (QuestSpatialHapticsPolicy.isWarning(normalizedEvent)) {
      lastWarningMillis = nowMillis;
    }
    return true;
  }

  boolean allow(int event, long nowMillis) {
    return tryAccept(event, nowMillis);
  }

  void reset() {
    for (int index = 0; index < lastEventMillis.length; ++index) {
      lastEventMillis[index] = NO_TIME;
    }
    lastWarningMillis = NO_TIME;
  }

  /**
   * A clock reading earlier than the stored time counts as not elapsed.
   */
  private static boolean elapsedAtLeast(long nowMillis, long previousMillis, long minimumMillis) {
    return nowMillis >= previousMillis && nowMillis - previousMillis >= minimumMillis;
  }
}
