/*
 * Static pass-through for the selection snapshot: size and version queries, copying into a
 * caller's buffer against an expected generation, and clearing the selection. SNAPSHOT_BYTES
 * equals the frame limits in QuestSpatialSelectionInfoPolicy.
 */
package org.solrevo.android;

import java.nio.ByteBuffer;

/**
 * Each method forwards to SolreVoActivity.
 */
final class QuestSpatialSelectionInfoBridge {

    static final int SNAPSHOT_BYTES = 1440;

    private QuestSpatialSelectionInfoBridge() {
    }

    static int snapshotSize() {
        return SolreVoActivity.spatialSelectionSnapshotSize();
    }

    static int snapshotVersion() {
        return SolreVoActivity.spatialSelectionSnapshotVersion();
    }

    static long copy(ByteBuffer destination, long expectedGeneration) {
        return SolreVoActivity.copySpatialSelectionSnapshot(destination, expectedGeneration);
    }

    static void clear() {
        SolreVoActivity.clearSpatialSelection();
    }
}
