/*
 * Static rules for the selection info panel: when it shows and when it owns the console, the
 * mission-state check, health clamping, and bounds on how many entries render.
 */
package org.solrevo.android;

final class QuestSpatialSelectionInfoPolicy {

    static final int MODE_NONE = 0;
    static final int MODE_SINGLE = 1;
    static final int MODE_MULTI = 2;
    static final int MAX_ENTRIES = 16;
    static final int MAX_FRAME_BYTES = 1440;
    static final int MIN_FRAME_BYTES = 1440;
    static final long MIN_INTERVAL_MILLIS = 120L;

    private QuestSpatialSelectionInfoPolicy() {
    }

    static boolean shouldShowPanel(boolean questActive, boolean validSelection, boolean frameReady) {
        return questActive && validSelection && frameReady;
    }

    static boolean shouldOwnConsole(boolean questActive, boolean validSelection,
                                    boolean inventoryVisible) {
        return questActive && validSelection && inventoryVisible;
    }

    /**
     * This overload passes true as the selection flag, so only questActive and frameReady decide
     * the result.
     */
    static boolean shouldShowPanel(boolean questActive, int ignoredSelectionCount,
                                   boolean ignoredValidSelection, boolean frameReady) {
        return shouldShowPanel(questActive, true, frameReady);
    }

    static boolean hasExactlyOneSelection(int selectionCount) {
        return selectionCount == 1;
    }

    /**
     * Only mission state 2 counts as active.
     */
    static boolean isActiveMission(int missionState) {
        return missionState == 2;
    }

    /**
     * A non-positive maximum yields 0. Otherwise health is clamped to 0..maximum, so 130 of 100
     * gives 100 and -5 gives 0.
     */
    static int clampHealth(int health, int maximum) {
        if (maximum <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(health, maximum));
    }

    /**
     * Float division avoids integer truncation, so 37 of 50 gives 0.74, and the result is held in
     * 0..1.
     */
    static float healthFraction(int health, int maximum) {
        if (maximum <= 0) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, health / (float) maximum));
    }

    static int boundedEntryCount(int requested) {
        return Math.max(0, Math.min(MAX_ENTRIES, requested));
    }

    /**
     * A negative rendered count is treated as 0, and the result never drops below 0. A total of 20
     * with 16 rendered gives 4.
     */
    static int omittedEntryCount(int total, int rendered) {
        return Math.max(0, total - Math.max(0, rendered));
    }

    /**
     * The result comes from validCompleteEntries alone, clamped to 0..16.
     */
    static int visibleEntryCount(int nativeTotal, int validCompleteEntries) {
        return boundedEntryCount(validCompleteEntries);
    }
}
