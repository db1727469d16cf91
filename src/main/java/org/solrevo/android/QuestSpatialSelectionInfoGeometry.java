/*
 * Fixed size of the selection info panel in dp and meters, plus the allowed meter range. The 0.58
 * × 0.35 m default lies inside 0.42–0.92 × 0.23–0.52.
 */
package org.solrevo.android;

final class QuestSpatialSelectionInfoGeometry {

    static final float MIN_WIDTH_METERS = 0.42f;
    static final float MAX_WIDTH_METERS = 0.92f;
    static final float MIN_HEIGHT_METERS = 0.23f;
    static final float MAX_HEIGHT_METERS = 0.52f;

    static final int WIDTH_DP = 400;
    static final int HEIGHT_DP = 238;
    static final float WIDTH_METERS = 0.58f;
    static final float HEIGHT_METERS = 0.35f;

    private QuestSpatialSelectionInfoGeometry() {
    }
}
