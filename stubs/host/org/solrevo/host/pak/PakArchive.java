// Stand-in for the Meta Spatial SDK's pak file format, which is not available here: a pak is a zip
// file. Stored entries are plain regions of the file (mappable); deflated entries are inflated.
package org.solrevo.host.pak;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A pak's entry index, read from the zip's central directory. */
public final class PakArchive {
    /** Where an entry's bytes are in the file: [offset, offset + compressedSize). */
    public static final class Entry {
        public final long offset;
        public final long compressedSize;
        public final long size;
        public final boolean stored;

        Entry(long offset, long compressedSize, long size, boolean stored) {
            this.offset = offset;
            this.compressedSize = compressedSize;
            this.size = size;
            this.stored = stored;
        }
    }

    public final File file;
    public final Map<String, Entry> entries;

    private PakArchive(File file, Map<String, Entry> entries) {
        this.file = file;
        this.entries = entries;
    }

    /** Indexes a pak; throws IOException when the file cannot be read or is not a zip. */
    public static PakArchive open(File file) throws IOException {
        Map<String, Entry> entries = new HashMap<>();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The end-of-central-directory record sits in the last 22 + comment bytes.
            long length = raf.length();
            int tail = (int) Math.min(length, 22 + 0xFFFF);
            ByteBuffer end = read(raf, length - tail, tail);
            int eocd = tail - 22;
            while (eocd >= 0 && end.getInt(eocd) != 0x06054b50) eocd--;
            if (eocd < 0) throw new IOException("not a pak (no zip directory): " + file);
            int count = end.getShort(eocd + 10) & 0xFFFF;
            long dirSize = end.getInt(eocd + 12) & 0xFFFFFFFFL;
            ByteBuffer dir = read(raf, end.getInt(eocd + 16) & 0xFFFFFFFFL, (int) dirSize);
            for (int i = 0, p = 0; i < count; i++) {
                if (dir.getInt(p) != 0x02014b50) throw new IOException("bad zip directory: " + file);
                int method = dir.getShort(p + 10) & 0xFFFF;
                long compressed = dir.getInt(p + 20) & 0xFFFFFFFFL;
                long size = dir.getInt(p + 24) & 0xFFFFFFFFL;
                int nameLength = dir.getShort(p + 28) & 0xFFFF;
                int skip = (dir.getShort(p + 30) & 0xFFFF) + (dir.getShort(p + 32) & 0xFFFF);
                long header = dir.getInt(p + 42) & 0xFFFFFFFFL;
                byte[] name = new byte[nameLength];
                dir.get(p + 46, name);
                // The entry's data follows its local header, whose name and extra field lengths
                // may differ from the directory's.
                ByteBuffer local = read(raf, header, 30);
                long data = header + 30 + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
                entries.put(new String(name, StandardCharsets.UTF_8),
                        new Entry(data, compressed, size, method == ZipEntry.STORED));
                p += 46 + nameLength + skip;
            }
        }
        return new PakArchive(file, entries);
    }

    /** The whole payload of an entry. */
    public byte[] read(Entry entry) throws IOException {
        byte[] raw;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raw = read(raf, entry.offset, (int) entry.compressedSize).array();
        }
        if (entry.stored) return raw;
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(raw), new Inflater(true))) {
            return in.readAllBytes();
        }
    }

    /** Writes a pak of the given entries; those named in deflated are compressed, the rest stored. */
    public static void write(File out, Map<String, byte[]> entries, Set<String> deflated) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                if (!deflated.contains(e.getKey())) {
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(e.getValue().length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
