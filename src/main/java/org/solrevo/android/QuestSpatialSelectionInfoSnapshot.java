/*
 * Polls a native bridge for a fixed-layout selection snapshot and delivers the parsed results to a
 * view and a listener on the UI thread. start() checks that the bridge's snapshot size and version
 * match the layout constants, allocates a little-endian direct buffer and posts requestRunnable on
 * a dedicated HandlerThread. Each poll copies the snapshot into that buffer. When the generation
 * has changed, it parses an immutable Frame and posts present() to the UI handler, which hands the
 * frame on and schedules the next poll. stop() is one-way: it cancels polling, quits the thread,
 * drops the buffer and posts a cleared presentation.
 */
package org.solrevo.android;

import android.os.Handler;
import android.os.HandlerThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class QuestSpatialSelectionInfoSnapshot {

    interface Listener {
        /**
         * Runs on the uiHandler thread. A cleared presentation passes Frame.empty() with ready
         * false.
         */
        void onSelectionInfoPresentation(Frame frame, boolean ready);
    }

    static final int VERSION = 3;
    static final int MAX_ENTRIES = 16;
    static final int ENTRY_BYTES = 84;
    /**
     * A 96-byte header followed by up to 16 fixed 84-byte entries gives 96 + 16 * 84 = 1440 bytes;
     * start() refuses to run unless the bridge reports exactly this size.
     */
    static final int SNAPSHOT_BYTES = 96 + MAX_ENTRIES * ENTRY_BYTES;

    /**
     * The header also holds a version int at 0 and a generation long at 4. The owner name is a
     * 64-byte field that ends where the entries begin, at 96.
     */
    private static final int VALID_OFFSET = 12;
    private static final int MODE_OFFSET = 13;
    private static final int ENTRY_COUNT_OFFSET = 14;
    private static final int TOTAL_COUNT_OFFSET = 16;
    private static final int OWNER_OFFSET = 20;
    private static final int AGGREGATE_HEALTH_OFFSET = 24;
    private static final int AGGREGATE_MAX_HEALTH_OFFSET = 28;
    private static final int OWNER_NAME_OFFSET = 32;
    private static final int ENTRIES_OFFSET = 96;

    private final QuestSpatialSelectionInfoView sink;
    private final Handler uiHandler;
    private final Listener listener;
    private HandlerThread workerThread;
    private Handler worker;
    private ByteBuffer nativeBuffer;
    /**
     * The last generation accepted. It is passed to the bridge on each copy and compared with the
     * result to skip unchanged snapshots, and it is reset to 0 after a failed parse.
     */
    private long expectedGeneration;
    private boolean started;
    /**
     * notifyNotReady() posts a clear only while a live frame is shown, so repeated failures don't
     * flood the UI queue with clears.
     */
    private boolean presentationLive;
    /**
     * Volatile because the worker and UI callbacks read it while stop() may set it from another
     * thread. Once it is set, start() never runs again.
     */
    private volatile boolean stopped;

    QuestSpatialSelectionInfoSnapshot(
            QuestSpatialSelectionInfoView sink,
            Handler uiHandler,
            Listener listener) {
        this.sink = sink;
        this.uiHandler = uiHandler;
        this.listener = listener;
    }

    /**
     * A size or version mismatch with the native side leaves the instance unstarted, so a later
     * start() can retry.
     */
    void start() {
        if (started || stopped || sink == null) return;
        int size = QuestSpatialSelectionInfoBridge.snapshotSize();
        if (size != SNAPSHOT_BYTES || QuestSpatialSelectionInfoBridge.snapshotVersion() != VERSION) {
            notifyNotReady();
            return;
        }
        nativeBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
        expectedGeneration = 0L;
        started = true;
        workerThread = new HandlerThread("QuestSelectionInfo");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        worker.post(requestRunnable);
    }

    /**
     * Idempotent. Pending polls are removed before quitSafely; a poll already running still
     * finishes, which is why requestRunnable re-checks stopped. The clear is posted so that the
     * sink and listener are only touched on the UI thread.
     */
    void stop(boolean clearNativeState) {
        if (stopped) return;
        stopped = true;
        Handler currentWorker = worker;
        worker = null;
        if (currentWorker != null) currentWorker.removeCallbacksAndMessages(null);
        HandlerThread currentWorkerThread = workerThread;
        workerThread = null;
        if (currentWorkerThread != null) currentWorkerThread.quitSafely();
        nativeBuffer = null;
        expectedGeneration = 0L;
        if (clearNativeState) QuestSpatialSelectionInfoBridge.clear();
        if (uiHandler != null) uiHandler.post(clearPresentationRunnable);
    }

    /**
     * Worker-thread poll. A thrown error or a negative generation retries after 500 ms. An
     * unchanged generation retries at the policy interval. A bad parse resets expectedGeneration.
     * A new frame goes to the UI thread.
     */
    private final Runnable requestRunnable = new Runnable() {
        @Override public void run() {
            // Read once, because stop() can null the field on the UI thread during this poll.
            ByteBuffer buffer = nativeBuffer;
            if (stopped || worker == null || buffer == null) return;
            ((Buffer) buffer).clear();
            long generation;
            try {
                generation = QuestSpatialSelectionInfoBridge.copy(
                        buffer,
                        expectedGeneration);
            } catch (RuntimeException | Error e) {
                notifyNotReady();
                schedule(500L);
                return;
            }
            if (generation < 0L) {
                notifyNotReady();
                schedule(500L);
                return;
            }
            if (generation == expectedGeneration) {
                schedule(QuestSpatialSelectionInfoPolicy.MIN_INTERVAL_MILLIS);
                return;
            }
            Frame frame = parse(buffer, SNAPSHOT_BYTES);
            // The header's generation must equal the value the bridge returned, so that the frame
            // matches the copy the bridge reported.
            if (frame == null || frame.generation != generation) {
                expectedGeneration = 0L;
                notifyNotReady();
                schedule(QuestSpatialSelectionInfoPolicy.MIN_INTERVAL_MILLIS);
                return;
            }
            expectedGeneration = generation;
            // If the post succeeds, present() schedules the next poll, so polling resumes only
            // after the UI has consumed the frame. Without a handler, or when the post is
            // rejected, the worker reschedules itself.
            if (uiHandler == null || !uiHandler.post(() -> present(frame))) {
                schedule(QuestSpatialSelectionInfoPolicy.MIN_INTERVAL_MILLIS);
            }
        }
    };

    private final Runnable clearPresentationRunnable = new Runnable() {
        @Override public void run() {
            presentationLive = false;
            if (sink != null) sink.setFrameReady(false);
            if (listener != null) listener.onSelectionInfoPresentation(Frame.empty(), false);
        }
    };

    /**
     * Frames posted before stop() are dropped here. parse() rejects generation 0, so a frame
     * arriving from requestRunnable is always live.
     */
    private void present(Frame frame) {
        if (stopped || frame == null) return;
        boolean ready = frame.isLiveFrame();
        if (sink != null) {
            if (ready) sink.acceptFrame(frame);
            else sink.setFrameReady(false);
        }
        presentationLive = ready;
        if (listener != null) listener.onSelectionInfoPresentation(frame, ready);
        schedule(QuestSpatialSelectionInfoPolicy.MIN_INTERVAL_MILLIS);
    }

    private void notifyNotReady() {
        if (!presentationLive || uiHandler == null) return;
        uiHandler.post(clearPresentationRunnable);
    }

    /**
     * Removing before posting makes a reschedule replace a pending poll instead of queuing a
     * second one.
     */
    private void schedule(long delayMillis) {
        Handler currentWorker = worker;
        if (stopped || currentWorker == null) return;
        currentWorker.removeCallbacks(requestRunnable);
        currentWorker.postDelayed(requestRunnable, delayMillis);
    }

    /**
     * Reads with absolute indexes from a little-endian duplicate, leaving the source's position,
     * limit and order untouched. Returns null when fewer than 1440 bytes are available, the
     * version differs or the generation is 0. A header claiming 40 entries yields 16.
     */
    static Frame parse(ByteBuffer source, int bytesWritten) {
        if (source == null || !source.isDirect()) return null;
        ByteBuffer buffer = source.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int limit = Math.min(Math.max(bytesWritten, 0), buffer.capacity());
        if (limit < SNAPSHOT_BYTES) return null;
        ((Buffer) buffer).limit(SNAPSHOT_BYTES);
        int version = buffer.getInt(0);
        long generation = buffer.getLong(4);
        if (version != VERSION || generation == 0L) return null;

        int valid = buffer.get(VALID_OFFSET) & 0xff;
        int mode = buffer.get(MODE_OFFSET) & 0xff;
        // Unsigned reads: a stored 0xFF byte gives 255, not -1.
        int entryCount = buffer.getShort(ENTRY_COUNT_OFFSET) & 0xffff;
        int totalSelectionCount = buffer.getInt(TOTAL_COUNT_OFFSET);
        int ownerId = buffer.getInt(OWNER_OFFSET);
        int aggregateHealth = buffer.getInt(AGGREGATE_HEALTH_OFFSET);
        int aggregateMaxHealth = buffer.getInt(AGGREGATE_MAX_HEALTH_OFFSET);
        int count = Math.min(MAX_ENTRIES, entryCount);
        Entry[] entries = new Entry[count];
        for (int index = 0; index < count; index++) {
            int offset = ENTRIES_OFFSET + index * ENTRY_BYTES;
            int type = buffer.get(offset) & 0xff;
            int health = buffer.getInt(offset + 4);
            int maxHealth = buffer.getInt(offset + 8);
            int healthPercent = buffer.getInt(offset + 12);
            int actionId = buffer.getInt(offset + 16);
            String name = text(buffer, offset + 20, 64);
            entries[index] = new Entry(type, health, maxHealth, healthPercent, actionId, name);
        }
        return new Frame(
                generation,
                valid == 1,
                mode,
                count,
                totalSelectionCount,
                ownerId,
                aggregateHealth,
                aggregateMaxHealth,
                text(buffer, OWNER_NAME_OFFSET, 64),
                entries);
    }

    /**
     * Cuts the field at the first NUL, decodes it as UTF-8, trims it and removes ISO control
     * characters, so 'Sc', tab, 'out' becomes 'Scout'. A field outside the limit gives an empty
     * string.
     */
    private static String text(ByteBuffer buffer, int offset, int length) {
        if (offset < 0 || offset + length > buffer.limit()) return "";
        byte[] bytes = new byte[length];
        ByteBuffer duplicate = buffer.duplicate();
        ((Buffer) duplicate).position(offset);
        duplicate.get(bytes);
        int used = 0;
        while (used < bytes.length && bytes[used] != 0) used++;
        if (used == 0) return "";
        String text = new String(bytes, 0, used, StandardCharsets.UTF_8).trim();
        StringBuilder builder = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++) {
            char glyph = text.charAt(index);
            if (!Character.isISOControl(glyph)) builder.append(glyph);
        }
        return builder.toString();
    }

    /**
     * The constructor clamps entryCount to 0..16 and totals to at least 0. It copies at most 16
     * entry references into its own array.
     */
    static final class Frame {
        final long generation;
        final boolean valid;
        final int mode;
        final int entryCount;
        final int totalSelectionCount;
        final int ownerId;
        final int aggregateHealth;
        final int aggregateMaximumHealth;
        final String owner;
        final Entry[] entries;

        Frame(
                long generation,
                boolean valid,
                int mode,
                int entryCount,
                int totalSelectionCount,
                int ownerId,
                int aggregateHealth,
                int aggregateMaximumHealth,
                String owner,
                Entry[] entries) {
            this.generation = generation;
            this.valid = valid;
            this.mode = mode;
            this.entryCount = Math.max(0, Math.min(QuestSpatialSelectionInfoSnapshot.MAX_ENTRIES, entryCount));
            this.totalSelectionCount = Math.max(0, totalSelectionCount);
            this.ownerId = ownerId;
            this.aggregateMaximumHealth = Math.max(0, aggregateMaximumHealth);
            this.aggregateHealth = QuestSpatialSelectionInfoPolicy.clampHealth(
                    aggregateHealth,
                    this.aggregateMaximumHealth);
            this.owner = owner == null ? "" : owner;
            if (entries == null || entries.length == 0) this.entries = new Entry[0];
            else {
                int count = Math.min(QuestSpatialSelectionInfoSnapshot.MAX_ENTRIES, entries.length);
                this.entries = new Entry[count];
                System.arraycopy(entries, 0, this.entries, 0, count);
            }
        }

        /**
         * Generation 0 makes isLiveFrame() false; this frame is used when clearing the
         * presentation.
         */
        static Frame empty() {
            return new Frame(0L, false, 0, 0, 0, -1, 0, 0, "", new Entry[0]);
        }

        /**
         * Checks only the generation; whether there is a selection is left to hasSelection().
         */
        boolean isLiveFrame() {
            return generation != 0L;
        }

        boolean hasSelection() {
            return isLiveFrame()
                    && valid
                    && (mode == QuestSpatialSelectionInfoPolicy.MODE_SINGLE
                    || mode == QuestSpatialSelectionInfoPolicy.MODE_MULTI)
                    && totalSelectionCount > 0;
        }

        boolean isSingle() {
            return hasSelection() && mode == QuestSpatialSelectionInfoPolicy.MODE_SINGLE;
        }

        boolean isMulti() {
            return hasSelection() && mode == QuestSpatialSelectionInfoPolicy.MODE_MULTI;
        }

        boolean isReady() {
            return hasSelection();
        }
    }

    static final class Entry {
        final int type;
        final int health;
        final int maximumHealth;
        final int healthPercent;
        final int actionId;
        final String name;

        Entry(
                int type,
                int health,
                int maximumHealth,
                int healthPercent,
                int actionId,
                String name) {
            this.type = type;
            // Maximum health is floored at 0 before health is clamped against it. The percentage
            // is bounded to 0..100, so 130 becomes 100.
            this.maximumHealth = Math.max(0, maximumHealth);
            this.health = QuestSpatialSelectionInfoPolicy.clampHealth(health, this.maximumHealth);
            this.healthPercent = Math.max(0, Math.min(100, healthPercent));
            this.actionId = actionId;
            this.name = name == null ? "" : name;
        }
    }
}
