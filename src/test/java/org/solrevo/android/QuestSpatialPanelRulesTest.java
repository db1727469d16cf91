/*
 * Checks, without Android views, the parsing, geometry and policy helpers behind the spatial
 * panels. Snapshot tests build little-endian buffers by hand, with an int version at 0 and a long
 * generation at 4, and parse them. They compare each field and check that a wrong version, a zero
 * generation or too small a size gives null or an invalid hint. Geometry tests map points in drawn
 * pixels to texels of the radar's 128 by 128 frame and the sidebar's 160 by 242 frame. Policy
 * tests feed packed ints and flags to QuestSpatialRadarPolicy and check its decisions.
 */
package org.solrevo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The rules the radar, sidebar and selection-info panels rest on: byte layouts, texels, feedback. */
public class QuestSpatialPanelRulesTest {
    private static ByteBuffer block(int bytes, int version, long generation) {
        // A direct buffer, because parse refuses a heap buffer with the same bytes (the last case
        // of the first test); all bytes not written stay zero.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, version).putLong(4, generation);
        return buffer;
    }

    private static void text(ByteBuffer buffer, int offset, String value) {
        // Writes the UTF-8 bytes at absolute offsets with no terminator, relying on the zeroes
        // after them.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) buffer.put(offset + i, bytes[i]);
    }

    private static void entry(ByteBuffer buffer, int index, int type, int health, int max, int percent,
            int action, String name) {
        // Entries start at byte 96 and take 84 bytes each: type byte at 0, ints at 4, 8, 12 and
        // 16, name at 20. Index 15 starts at 1356 and ends at 1440, the block size.
        int offset = 96 + index * 84;
        buffer.put(offset, (byte) type).putInt(offset + 4, health).putInt(offset + 8, max)
                .putInt(offset + 12, percent).putInt(offset + 16, action);
        text(buffer, offset + 20, name);
    }

    @Test
    public void selectionSnapshotReadsItsLayoutAndRefusesBadVersionSizeOrGeneration() {
        ByteBuffer snapshot = block(1440, 3, 7L);
        // As the asserts below show, byte 12 gates hasSelection and byte 13 picks multi (2) or
        // single (1); int 20 is the owner id and int 28 the aggregate health.
        snapshot.put(12, (byte) 1).put(13, (byte) 2).putShort(14, (short) 20).putInt(16, 20)
                .putInt(20, 2).putInt(24, 900).putInt(28, 800);
        // The owner text is stored with a leading space and a trailing newline, and is read back
        // trimmed to Nod.
        text(snapshot, 32, " Nod\n");
        // Health 60 over a maximum of 50 comes back as 50, with the percent 130 held to 100; the
        // -5 of entry 15 comes back as 0.
        entry(snapshot, 0, 3, 60, 50, 130, 7, "Engineer");
        entry(snapshot, 15, 2, -5, 400, 40, 19, "Refinery");
        QuestSpatialSelectionInfoSnapshot.Frame frame = QuestSpatialSelectionInfoSnapshot.parse(snapshot, 1440);
        assertEquals(7L, frame.generation);
        assertTrue(frame.isMulti());
        assertFalse(frame.isSingle());
        // 20 selected, 16 entries carried; health is held to its maximum.
        assertEquals(16, frame.entries.length);
        assertEquals(20, frame.totalSelectionCount);
        assertEquals(2, frame.ownerId);
        assertEquals(800, frame.aggregateHealth);
        assertEquals("Nod", frame.owner);
        assertEquals("Engineer", frame.entries[0].name);
        assertEquals(3, frame.entries[0].type);
        assertEquals(50, frame.entries[0].health);
        assertEquals(100, frame.entries[0].healthPercent);
        assertEquals(7, frame.entries[0].actionId);
        assertEquals("Refinery", frame.entries[15].name);
        assertEquals(0, frame.entries[15].health);
        assertEquals(19, frame.entries[15].actionId);

        snapshot.put(13, (byte) 1);
        assertTrue(QuestSpatialSelectionInfoSnapshot.parse(snapshot, 1440).isSingle());
        snapshot.put(12, (byte) 0);
        assertFalse(QuestSpatialSelectionInfoSnapshot.parse(snapshot, 1440).hasSelection());

        // A declared size of 1439 falls short of the layout; then version 2, generation 0, a
        // 1000-byte buffer, and a heap buffer are each refused.
        assertNull(QuestSpatialSelectionInfoSnapshot.parse(snapshot, 1439));
        assertNull(QuestSpatialSelectionInfoSnapshot.parse(block(1440, 2, 7L), 1440));
        assertNull(QuestSpatialSelectionInfoSnapshot.parse(block(1440, 3, 0L), 1440));
        assertNull(QuestSpatialSelectionInfoSnapshot.parse(block(1000, 3, 7L), 1440));
        assertNull(QuestSpatialSelectionInfoSnapshot.parse(
                ByteBuffer.allocate(1440).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 3).putLong(4, 7L), 1440));
    }

    @Test
    public void sidebarHintAndTacticalSnapshotReadTheirLayouts() {
        ByteBuffer hint = block(192, 1, 4L);
        // Byte 12 is the valid flag, int 16 the cost and byte 24 the start of the name.
        hint.put(12, (byte) 1).putInt(16, 1500);
        text(hint, 24, "Obelisk of Light");
        QuestSpatialSidebarHint parsed = QuestSpatialSidebarHint.parse(hint);
        assertTrue(parsed.valid);
        assertEquals(4L, parsed.generation);
        assertEquals(1500, parsed.cost);
        assertEquals("Obelisk of Light", parsed.name);
        // Another version, no valid flag, or no name: no caption, but the generation still counts.
        assertFalse(QuestSpatialSidebarHint.parse(block(192, 2, 5L)).valid);
        assertEquals(5L, QuestSpatialSidebarHint.parse(block(192, 2, 5L)).generation);
        hint.put(12, (byte) 0);
        assertFalse(QuestSpatialSidebarHint.parse(hint).valid);
        assertFalse(QuestSpatialSidebarHint.parse(block(192, 1, 6L).put(12, (byte) 1)).valid);
        // One byte short of 192 makes the hint invalid.
        assertFalse(QuestSpatialSidebarHint.parse(block(191, 1, 6L)).valid);

        ByteBuffer tactical = block(64, 1, 9L);
        // Ten unsigned shorts from 16 to 34 hold group counts, so 40000 at 34 reads back as 40000,
        // not negative. Short 36 has bits 0 and 9 set, marking groups 0 and 9 partial; 0xfc00 at
        // 38 sets only bits 10 to 15.
        tactical.put(12, (byte) 1).put(13, (byte) 2).putShort(14, (short) 3)
                .putShort(16, (short) 2).putShort(34, (short) 40000)
                .putShort(36, (short) 0x0201).putShort(38, (short) 0xfc00);
        AndroidTacticalSnapshot frame = AndroidTacticalSnapshot.parse(tactical);
        assertTrue(frame.missionActive);
        assertEquals(2, frame.activeMode);
        assertEquals(3, frame.assignableSelectionCount);
        assertArrayEquals(new int[] {2, 0, 0, 0, 0, 0, 0, 0, 0, 40000}, frame.groupCounts);
        assertTrue(frame.groupPartiallySelected(0));
        assertTrue(frame.groupPartiallySelected(9));
        assertFalse(frame.groupPartiallySelected(1));
        // Bits past the ten groups are dropped.
        assertEquals(0, frame.fullySelectedMask);
        // Version 2, generation 0, or 63 bytes each give null.
        assertNull(AndroidTacticalSnapshot.parse(block(64, 2, 9L)));
        assertNull(AndroidTacticalSnapshot.parse(block(64, 1, 0L)));
        assertNull(AndroidTacticalSnapshot.parse(block(63, 1, 9L)));
    }

    @Test
    public void radarAndSidebarPointsMapToTheirTexels() {
        int[] texel = new int[2];
        // Radar drawn at 100..300 x 50..250: 1.5625 px a texel.
        assertTrue(QuestSpatialRadarGeometry.mapBoundsToFrame(100f, 50f, 300f, 250f, 100f, 249.9f, texel));
        assertArrayEquals(new int[] {0, 127}, texel);
        assertTrue(QuestSpatialRadarGeometry.mapBoundsToFrame(100f, 50f, 300f, 250f, 151f, 60f, texel));
        assertArrayEquals(new int[] {32, 6}, texel);
        // The right edge x 300 is outside: the bounds are half-open. Points left of the bounds and
        // NaN are refused too.
        assertFalse(QuestSpatialRadarGeometry.mapBoundsToFrame(100f, 50f, 300f, 250f, 300f, 60f, texel));
        assertFalse(QuestSpatialRadarGeometry.mapBoundsToFrame(100f, 50f, 300f, 250f, 99.9f, 60f, texel));
        assertFalse(QuestSpatialRadarGeometry.mapBoundsToFrame(100f, 50f, 300f, 250f, Float.NaN, 60f, texel));

        // Sidebar drawn at 10..310 x 56.625..510.375: 1.875 px a texel.
        assertTrue(QuestSpatialSidebarGeometry.mapBoundsToFrame(10f, 56.625f, 310f, 510.375f, 48.5f, 244.125f, texel));
        assertArrayEquals(new int[] {20, 100}, texel);
        assertTrue(QuestSpatialSidebarGeometry.mapBoundsToFrame(10f, 56.625f, 310f, 510.375f, 309.9f, 510.3f, texel));
        assertArrayEquals(new int[] {159, 241}, texel);
        assertFalse(QuestSpatialSidebarGeometry.mapBoundsToFrame(10f, 56.625f, 310f, 510.375f, 310f, 100f, texel));
        // A drag that leaves the frame is pinned to its edge; unusable bounds give the corner.
        QuestSpatialSidebarGeometry.clampBoundsToFrame(10f, 56.625f, 310f, 510.375f, 400f, -20f, texel);
        assertArrayEquals(new int[] {159, 0}, texel);
        QuestSpatialSidebarGeometry.clampBoundsToFrame(10f, 50f, 10f, 50f, 40f, 90f, texel);
        assertArrayEquals(new int[] {0, 0}, texel);
        // Fitted and centred in a wider view: 320 x 242 puts the frame at 80..240.
        assertTrue(QuestSpatialSidebarGeometry.mapToFrame(320f, 242f, 100f, 241.5f, texel));
        assertArrayEquals(new int[] {20, 241}, texel);
        assertFalse(QuestSpatialSidebarGeometry.mapToFrame(320f, 242f, 79f, 10f, texel));
        QuestSpatialSidebarGeometry.clampToFrame(320f, 242f, 300f, 10f, texel);
        assertArrayEquals(new int[] {159, 10}, texel);
    }

    @Test
    public void radarFeedbackModesAndBookmarksFollowTheEngine() {
        // kind << 16 | x << 8 | y: an attack at 10,5; a move at 255 is held to the last texel.
        assertEquals(QuestSpatialRadarPolicy.FEEDBACK_ATTACK, QuestSpatialRadarPolicy.feedbackKind(0x020A05));
        assertEquals(10, QuestSpatialRadarPolicy.feedbackX(0x020A05));
        assertEquals(5, QuestSpatialRadarPolicy.feedbackY(0x020A05));
        // 0x01FF80 carries x 255 and y 128; both are held to 127.
        assertEquals(127, QuestSpatialRadarPolicy.feedbackX(0x01FF80));
        assertEquals(127, QuestSpatialRadarPolicy.feedbackY(0x01FF80));
        assertEquals(QuestSpatialRadarPolicy.FEEDBACK_NONE, QuestSpatialRadarPolicy.feedbackKind(0x030A05));
        // Feedback shows on Near or Map but not on the score board, and never when the first flag
        // is false.
        assertTrue(QuestSpatialRadarPolicy.shouldShowFeedback(true, QuestSpatialRadarPolicy.MODE_NEAR, 0x010A05));
        assertFalse(QuestSpatialRadarPolicy.shouldShowFeedback(true, QuestSpatialRadarPolicy.MODE_SCORE, 0x010A05));
        assertFalse(QuestSpatialRadarPolicy.shouldShowFeedback(false, QuestSpatialRadarPolicy.MODE_MAP, 0x010A05));

        // Score only when the engine offers it; no action on the score board or a drag out.
        assertEquals(QuestSpatialRadarPolicy.MODE_MAP, QuestSpatialRadarPolicy.normalizedDisplayMode(0));
        // The third flag offers Score; with the second flag set, even Map may not be requested.
        assertFalse(QuestSpatialRadarPolicy.canRequestMode(true, false, false, QuestSpatialRadarPolicy.MODE_SCORE));
        assertTrue(QuestSpatialRadarPolicy.canRequestMode(true, false, true, QuestSpatialRadarPolicy.MODE_SCORE));
        assertFalse(QuestSpatialRadarPolicy.canRequestMode(true, true, true, QuestSpatialRadarPolicy.MODE_MAP));
        assertFalse(QuestSpatialRadarPolicy.canRequestRadarAction(true, false,
                QuestSpatialRadarPolicy.MODE_SCORE, true, true, true));
        assertFalse(QuestSpatialRadarPolicy.canRequestRadarAction(true, false,
                QuestSpatialRadarPolicy.MODE_MAP, true, true, false));

        // Bookmarks live as bits of an int: storing 3 then 4 leaves only 3 reported, and an
        // all-ones mask does not report slot 31. After radar loss they are kept only when the flag
        // is true, else cleared to 0.
        int stored = QuestSpatialRadarPolicy.storeBookmark(QuestSpatialRadarPolicy.storeBookmark(0, 3), 4);
        assertTrue(QuestSpatialRadarPolicy.bookmarkIsStored(stored, 3));
        assertFalse(QuestSpatialRadarPolicy.bookmarkIsStored(stored, 4));
        assertFalse(QuestSpatialRadarPolicy.bookmarkIsStored(-1, 31));
        assertEquals(0, QuestSpatialRadarPolicy.bookmarksAfterRadarLoss(stored, false));
        assertEquals(stored, QuestSpatialRadarPolicy.bookmarksAfterRadarLoss(stored, true));
    }
}
