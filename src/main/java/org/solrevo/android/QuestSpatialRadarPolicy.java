/*
 * Pure static rules for the spatial radar: request pacing, readiness sampling, panel visibility,
 * display-mode normalization, which mode changes and radar taps are allowed, decoding of a packed
 * feedback int, and a four-slot bookmark bitmask. Nothing here holds state. Callers pass in
 * timestamps, flags and masks and get back decisions or new masks, so each rule can be checked on
 * its own.
 */
package org.solrevo.android;

final class QuestSpatialRadarPolicy {

    static final long MIN_INTERVAL_MILLIS = 100L;
    static final int MIN_READY_SAMPLES = 2;
    static final int BOOKMARK_TARGET_HEIGHT_DP = 44;
    static final int CROP_WIDTH = 128;
    static final int CROP_HEIGHT = 128;
    static final int FEEDBACK_NONE = 0;
    static final int FEEDBACK_MOVE = 1;
    static final int FEEDBACK_ATTACK = 2;
    static final int BOOKMARK_SLOTS = 4;
    static final int MODE_UNAVAILABLE = 0;
    static final int MODE_MAP = 1;
    static final int MODE_SCORE = 2;
    static final int MODE_NEAR = 3;
    static final long MODE_REQUEST_DEBOUNCE_MILLIS = 350L;

    private QuestSpatialRadarPolicy() {
    }

    /**
     * A negative last-request time means no request has been made yet, so the first call is due at
     * once. Otherwise at least 100 ms must pass: with the last request at 1000, now 1099 is not
     * due and now 1100 is.
     */
    static boolean isDue(long nowMillis, long lastRequestMillis) {
        return lastRequestMillis < 0L || nowMillis - lastRequestMillis >= MIN_INTERVAL_MILLIS;
    }

    /**
     * Readiness counts as stable only after two positive samples, as counted by the caller.
     */
    static boolean hasStableReadiness(int positiveSamples) {
        return positiveSamples >= MIN_READY_SAMPLES;
    }

    static boolean shouldShowPanel(boolean externalSurfaceMode, boolean missionActive) {
        return externalSurfaceMode && missionActive;
    }

    /**
     * Unlike shouldShowPanel, this also requires a ready frame.
     */
    static boolean shouldShowExclusivePresentation(boolean externalSurfaceMode, boolean missionActive,
                                                   boolean frameReady) {
        return externalSurfaceMode && missionActive && frameReady;
    }

    /**
     * Any value other than score or near falls back to the map mode, including MODE_UNAVAILABLE
     * and unknown codes.
     */
    static int normalizedDisplayMode(int nativeMode) {
        if (nativeMode == MODE_SCORE) {
            return MODE_SCORE;
        }
        if (nativeMode == MODE_NEAR) {
            return MODE_NEAR;
        }
        return MODE_MAP;
    }

    static boolean shouldShowScoreControl(boolean scoreAvailable) {
        return scoreAvailable;
    }

    /**
     * A mode change is refused without a snapshot or while an interaction is active. Otherwise map
     * and near are allowed, score only when it is available, and any other value is refused.
     */
    static boolean canRequestMode(boolean hasSnapshot, boolean interactionActive,
                                  boolean scoreAvailable, int requestedMode) {
        if (!hasSnapshot || interactionActive) {
            return false;
        }
        if (requestedMode == MODE_MAP || requestedMode == MODE_NEAR) {
            return true;
        }
        if (requestedMode == MODE_SCORE) {
            return scoreAvailable;
        }
        return false;
    }

    /**
     * A radar action needs a snapshot, no active interaction, a non-score mode and a stable
     * resolved target. The press must also have both begun and ended inside the radar.
     */
    static boolean canRequestRadarAction(boolean hasSnapshot, boolean interactionActive,
                                         int requestedMode, boolean stableResolvedTarget,
                                         boolean downInside, boolean upInside) {
        return hasSnapshot && !interactionActive && requestedMode != MODE_SCORE
                && stableResolvedTarget && downInside && upInside;
    }

    /**
     * Packed layout: bits 16–23 hold the kind, bits 8–15 hold x and bits 0–7 hold y. For example,
     * 0x00021040 decodes to kind 2 (attack), x 16 and y 64. Any kind other than move or attack
     * reads as none.
     */
    static int feedbackKind(int packed) {
        int kind = packed >>> 16 & 0xff;
        return kind == FEEDBACK_MOVE || kind == FEEDBACK_ATTACK ? kind : FEEDBACK_NONE;
    }

    /**
     * A byte field can reach 255, so x is clamped to 0..127; 200 becomes 127.
     */
    static int feedbackX(int packed) {
        return Math.max(0, Math.min(CROP_WIDTH - 1, packed >>> 8 & 0xff));
    }

    static int feedbackY(int packed) {
        return Math.max(0, Math.min(CROP_HEIGHT - 1, packed & 0xff));
    }

    static boolean shouldShowFeedback(boolean hasSnapshot, int displayMode, int packed) {
        return hasSnapshot && displayMode != MODE_SCORE && feedbackKind(packed) != FEEDBACK_NONE;
    }

    /**
     * Slot n is bit n of the mask, and out-of-range slots read as not stored.
     */
    static boolean bookmarkIsStored(int storedMask, int slot) {
        return slot >= 0 && slot < BOOKMARK_SLOTS && (storedMask & 1 << slot) != 0;
    }

    /**
     * An out-of-range slot leaves the mask unchanged, and storing a slot twice changes nothing.
     * Mask 0b0101 with slot 1 gives 0b0111.
     */
    static int storeBookmark(int storedMask, int slot) {
        if (slot < 0 || slot >= BOOKMARK_SLOTS) {
            return storedMask;
        }
        return storedMask | 1 << slot;
    }

    /**
     * Bookmarks survive a radar loss only while the mission is still active; otherwise every slot
     * is cleared.
     */
    static int bookmarksAfterRadarLoss(int storedMask, boolean missionStillActive) {
        return missionStillActive ? storedMask : 0;
    }
}
