/*
 * Hands out leases on one shared native runtime so that no second lease is issued while a live one
 * is current, with all bookkeeping under a single lock. A caller may reserve a mode with request;
 * acquireForActivity then claims that reservation or, without one, creates a FLAT lease, and the
 * holder moves it through markRunning, markStopping and release. Each lease is keyed by a rising
 * generation number, so stateOf and awaitReleaseAsync can find it later, and release or
 * cancelRequest opens its latch to wake waiters.
 */
package org.solrevo.android;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serializes ownership of the one native SDL/game runtime between activities.
 */
final class SdlEngineLease {
    enum Mode { FLAT, SPATIAL }

    enum State { REQUESTED, ACQUIRED, RUNNING, STOPPING, RELEASED }

    static final long INVALID_GENERATION = -1L;

    private static final Object LOCK = new Object();
    /**
     * Keeps every issued generation, so lookups by number still work after a lease is released.
     */
    private static final Map<Long, Lease> LEASES = new HashMap<>();
    private static long nextGeneration;
    private static Lease pendingRequest;
    private static Lease currentLease;

    static final class Lease {
        final long generation;
        final Mode mode;
        final CountDownLatch completion = new CountDownLatch(1);
        /**
         * Starts as ACQUIRED; request overwrites this with REQUESTED before publishing the lease.
         */
        volatile State state = State.ACQUIRED;

        Lease(long generation, Mode mode) {
            this.generation = generation;
            this.mode = mode;
        }
    }

    private SdlEngineLease() {}

    static long request(Mode mode) {
        synchronized (LOCK) {
            // Generations come from a pre-increment starting at 0, so the first is 1 and never
            // equals INVALID_GENERATION (-1).
            if (mode == null || pendingRequest != null || hasLiveLeaseLocked()) return INVALID_GENERATION;
            Lease lease = new Lease(++nextGeneration, mode);
            lease.state = State.REQUESTED;
            pendingRequest = lease;
            LEASES.put(lease.generation, lease);
            return lease.generation;
        }
    }

    static boolean cancelRequest(long generation) {
        synchronized (LOCK) {
            // Cancellation only applies while the reservation is unclaimed; once
            // acquireForActivity takes it, pendingRequest is null and this returns false.
            if (pendingRequest == null
                    || pendingRequest.generation != generation
                    || pendingRequest.state != State.REQUESTED) {
                return false;
            }
            Lease lease = pendingRequest;
            pendingRequest = null;
            // The cancelled lease stays in LEASES as RELEASED, so awaitRelease on its generation
            // returns true.
            lease.state = State.RELEASED;
            lease.completion.countDown();
            return true;
        }
    }

    static Lease acquireForActivity() {
        synchronized (LOCK) {
            // A current lease that is already RELEASED does not block a new acquisition.
            if (hasLiveLeaseLocked()) return null;
            Lease lease;
            if (pendingRequest != null) {
                lease = pendingRequest;
                pendingRequest = null;
                lease.state = State.ACQUIRED;
            } else {
                // Without a reservation the activity gets a default FLAT lease with a fresh
                // generation.
                lease = new Lease(++nextGeneration, Mode.FLAT);
                LEASES.put(lease.generation, lease);
            }
            currentLease = lease;
            return lease;
        }
    }

    static boolean markRunning(Lease lease) {
        synchronized (LOCK) {
            // A second call on the same lease fails because its state is already RUNNING.
            if (lease == null || currentLease != lease || lease.state != State.ACQUIRED) return false;
            lease.state = State.RUNNING;
            return true;
        }
    }

    static void markStopping(Lease lease) {
        synchronized (LOCK) {
            // Any unreleased lease, current or not, including a REQUESTED one, can be moved here.
            if (lease != null && lease.state != State.RELEASED) {
                lease.state = State.STOPPING;
            }
        }
    }

    static void release(Lease lease) {
        if (lease == null) return;
        synchronized (LOCK) {
            // Releasing twice is a no-op, so the slots are cleared once.
            if (lease.state == State.RELEASED) return;
            lease.state = State.RELEASED;
            if (currentLease == lease) currentLease = null;
            if (pendingRequest == lease) pendingRequest = null;
        }
        // Counted down outside the lock, after the state is already RELEASED, so woken waiters see
        // it.
        lease.completion.countDown();
    }

    static boolean isCurrentSpatialRunning() {
        synchronized (LOCK) {
            // A STOPPING spatial lease still counts, so this stays true until release.
            return currentLease != null
                    && currentLease.mode == Mode.SPATIAL
                    && (currentLease.state == State.ACQUIRED
                    || currentLease.state == State.RUNNING
                    || currentLease.state == State.STOPPING);
        }
    }

    static long currentGeneration() {
        synchronized (LOCK) {
            return currentLease == null ? INVALID_GENERATION : currentLease.generation;
        }
    }

    static State stateOf(long generation) {
        synchronized (LOCK) {
            Lease lease = LEASES.get(generation);
            return lease == null ? null : lease.state;
        }
    }

    static boolean isCurrent(Lease lease, long generation, Mode mode) {
        synchronized (LOCK) {
            return lease != null && currentLease == lease
                    && lease.generation == generation
                    && lease.mode == mode;
        }
    }

    static CompletableFuture<Boolean> awaitReleaseAsync(long generation, long timeoutMillis) {
        // Without an executor argument, the blocking wait runs on the common ForkJoin pool.
        return CompletableFuture.supplyAsync(() -> awaitRelease(generation, timeoutMillis));
    }

    private static boolean awaitRelease(long generation, long timeoutMillis) {
        final Lease lease;
        synchronized (LOCK) {
            lease = LEASES.get(generation);
        }
        // An unknown generation, such as INVALID_GENERATION, yields false at once.
        if (lease == null) return false;
        try {
            // Returns false on timeout.
            if (!lease.completion.await(timeoutMillis, TimeUnit.MILLISECONDS)) return false;
            return lease.state == State.RELEASED;
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag for the pool thread.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static boolean hasLiveLeaseLocked() {
        return currentLease != null && currentLease.state != State.RELEASED;
    }
}
