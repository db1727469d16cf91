/*
 * Decodes a 192-byte little-endian sidebar hint record. The record holds a version int at 0, a
 * generation long at 4, a valid byte at 12, a cost int at 16 and a 168-byte UTF-8 name at 24. A
 * rejected record still yields an invalid hint, which keeps the generation whenever the header was
 * readable.
 */
package org.solrevo.android;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class QuestSpatialSidebarHint {
    static final int VERSION = 1;
    static final int BYTES = 192;
    static final int NAME_OFFSET = 24;
    static final int NAME_BYTES = 168;

    final long generation;
    final boolean valid;
    final int cost;
    final String name;

    private QuestSpatialSidebarHint(long generation, boolean valid, int cost, String name) {
        this.generation = generation;
        this.valid = valid;
        this.cost = cost;
        this.name = name == null ? "" : name;
    }

    static QuestSpatialSidebarHint empty(long generation) {
        return new QuestSpatialSidebarHint(generation, false, 0, "");
    }

    /**
     * Returns empty(0) for a null or undersized buffer. A version mismatch, a zero flag or a blank
     * name returns an empty hint carrying the read generation. A negative cost becomes 0.
     */
    static QuestSpatialSidebarHint parse(ByteBuffer source) {
        if (source == null || source.capacity() < BYTES) return empty(0L);
        ByteBuffer buffer = source.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int version = buffer.getInt(0);
        long generation = buffer.getLong(4);
        if (version != VERSION) return empty(generation);

        boolean valid = buffer.get(12) != 0;
        int cost = Math.max(0, buffer.getInt(16));
        String name = readText(buffer, NAME_OFFSET, NAME_BYTES);
        if (!valid || name.isEmpty()) return empty(generation);
        return new QuestSpatialSidebarHint(generation, true, cost, name);
    }

    /**
     * Cuts the field at the first NUL and turns line breaks and tabs into spaces, so 'Build', tab,
     * 'Tower', newline becomes 'Build Tower'.
     */
    private static String readText(ByteBuffer buffer, int offset, int capacity) {
        byte[] bytes = new byte[capacity];
        ByteBuffer copy = buffer.duplicate();
        ((Buffer) copy).position(offset);
        copy.get(bytes);
        int used = 0;
        while (used < bytes.length && bytes[used] != 0) used++;
        if (used == 0) return "";
        return new String(bytes, 0, used, StandardCharsets.UTF_8)
                .trim()
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\t', ' ')
                .trim();
    }
}
