/*
 * Keeps an append-only text log on disk that stays near a byte limit by renaming the full file to
 * a sibling ".previous" file, and does all file work on one background worker thread. Callers hand
 * records to append, which cleans them up and queues a task on the bounded executor. When the
 * queue is full or a write fails, the record only raises a shared dropped counter, and the next
 * successful write puts that count into the log as its own line. Export runs on the same worker,
 * so it sees a flushed file and never interleaves with writes.
 */
package org.libsdl.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class BoundedDiagnosticLog implements AutoCloseable {
    private final ThreadPoolExecutor executor;
    private final long limit;
    private final File current;
    private final File previous;
    /**
     * writer, bytes and pending are touched only from the worker thread, or from close after that
     * thread has finished, so they need no locking.
     */
    private BufferedOutputStream writer;
    /**
     * Running size of the current file, read from the file's length whenever the writer is
     * reopened, so a new run keeps counting from where the file already stands.
     */
    private long bytes;
    /**
     * Records written since the last flush; the file is flushed once this reaches 16 or when a
     * record is urgent.
     */
    private int pending;
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicBoolean exporting = new AtomicBoolean();
    private volatile String metadata = "";
    /**
     * System.nanoTime deadline set after a failed write; until it passes, new records are counted
     * as dropped.
     */
    private long retryAfter;

    public BoundedDiagnosticLog(File currentFile, long maxBytes, int maxQueuedRecords) {
        // Limits below 8192 bytes or a queue shorter than one record are rejected.
        if (maxBytes < 8192 || maxQueuedRecords < 1) {
            throw new IllegalArgumentException();
        }
        this.current = currentFile;
        this.previous = new File(currentFile.getParentFile(), currentFile.getName() + ".previous");
        this.limit = maxBytes;
        // Single daemon writer thread with a bounded queue; overflow is rejected and counted as dropped.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(maxQueuedRecords), r -> {
            // A daemon thread, so a pending write does not keep the process alive.
            Thread thread = new Thread(r, "TDInputWriter");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
    }

    public void append(String record, boolean urgent) {
        // Keeps at most the first 1000 characters and turns line breaks into spaces, so each
        // record is exactly one line: "a\nb" is stored as "a b\n".
        String safeRecord = record.substring(0, Math.min(record.length(), 1000)).replace('\n', ' ').replace('\r', ' ') + '\n';
        try {
            this.executor.execute(() -> {
                // Holds the drained count so a failed write can restore it: if 3 drops were
                // drained and the write fails, dropped grows by 4.
                long drainedBeforeWrite = 0;
                try {
                    // Back off after a write failure before touching the file again.
                    if (System.nanoTime() < this.retryAfter) {
                        this.dropped.incrementAndGet();
                        return;
                    }
                    // getAndSet takes the count atomically, so rejections counted at the same
                    // moment on caller threads are not lost.
                    drainedBeforeWrite = this.dropped.getAndSet(0L);
                    if (drainedBeforeWrite != 0) {
                        write("diagnostics dropped_records=" + drainedBeforeWrite + "\n");
                    }
                    write(safeRecord);
                    this.pending++;
                    if (urgent || this.pending >= 16) {
                        flush();
                    }
                } catch (IOException | SecurityException e) {
                    this.dropped.addAndGet(drainedBeforeWrite + 1);
                    closeWriter();
                    this.retryAfter = System.nanoTime() + TimeUnit.SECONDS.toNanos(5L);
                }
            });
        } catch (RejectedExecutionException e) {
            // Thrown when the queue is full or after close has shut the executor down.
            this.dropped.incrementAndGet();
        }
    }

    public boolean hasLog() {
        return this.current.isFile() && this.current.length() > 0 || this.previous.isFile() && this.previous.length() > 0;
    }

    public long droppedRecords() {
        return this.dropped.get();
    }

    public void setMetadata(String metadata) {
        // Cleaned up the same way as records; volatile so the worker reads the latest value during
        // export.
        this.metadata = metadata.substring(0, Math.min(metadata.length(), 1000)).replace('\n', ' ').replace('\r', ' ');
    }

    public Future<Boolean> copyTo(OutputStream destination) {
        // Only one export at a time; a second call made meanwhile gets false at once and queues
        // nothing.
        if (!this.exporting.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(false);
        }
        try {
            return this.executor.submit(() -> {
                try {
                    flush();
                    // When both files are missing or empty, false is returned and nothing is
                    // written to the destination.
                    if (!hasLog()) {
                        return false;
                    }
                    // A header line with the drops not yet recorded in the file and a metadata
                    // line come first; then the previous file before the current one, so the
                    // output reads oldest first.
                    destination.write(("# Tiberian Dawn diagnostics; previous then current; pending_dropped_records=" + this.dropped.get() + "\n# " + this.metadata + "\n").getBytes(StandardCharsets.UTF_8));
                    copy(this.previous, destination);
                    copy(this.current, destination);
                    destination.flush();
                    return true;
                } catch (IOException | SecurityException e) {
                    return false;
                } finally {
                    this.exporting.set(false);
                }
            });
        } catch (RejectedExecutionException e) {
            // The flag is cleared when the queue refuses the export, so a later export can try
            // again.
            this.exporting.set(false);
            return CompletableFuture.completedFuture(false);
        }
    }

    private void copy(File file, OutputStream destination) throws IOException {
        // A missing file, such as the previous file before the first rotation, adds nothing.
        if (!file.isFile()) {
            return;
        }
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[16384];
            while (true) {
                int read = input.read(buffer);
                if (read != -1) {
                    destination.write(buffer, 0, read);
                } else {
                    return;
                }
            }
        }
    }

    private void write(String record) throws IOException {
        byte[] bytes = record.getBytes(StandardCharsets.UTF_8);
        // On the first write, or after a failure closed the writer, makes sure the directory
        // exists and reads the size from the file (0 when it does not exist).
        if (this.writer == null) {
            Files.createDirectories(this.current.getParentFile().toPath());
            this.bytes = this.current.length();
        }
        // Rotate the current file to the previous one once the size limit would be exceeded.
        if (this.bytes + bytes.length > this.limit) {
            closeWriter();
            Files.move(this.current.toPath(), this.previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
            this.bytes = 0L;
        }
        if (this.writer == null) {
            this.writer = new BufferedOutputStream(new FileOutputStream(this.current, true));
        }
        this.writer.write(bytes);
        this.bytes += bytes.length;
    }

    private void flush() throws IOException {
        if (this.writer != null) {
            this.writer.flush();
        }
        this.pending = 0;
    }

    /**
     * Setting writer to null makes the next write reopen the file and read its size again.
     */
    private void closeWriter() {
        if (this.writer != null) {
            try {
                this.writer.close();
            } catch (IOException e) {
                // The batch still buffered is lost, so it counts as dropped.
                this.dropped.addAndGet(this.pending);
            }
            this.writer = null;
        }
        this.pending = 0;
    }

    @Override // java.lang.AutoCloseable
    public void close() {
        this.executor.shutdown();
        try {
            // The writer is closed only if the queued tasks finish within 10 seconds; otherwise it
            // is left to the worker.
            if (this.executor.awaitTermination(10L, TimeUnit.SECONDS)) {
                closeWriter();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
