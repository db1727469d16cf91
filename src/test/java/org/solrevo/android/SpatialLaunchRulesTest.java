/*
 * Two JUnit tests check SdlEngineLease and QuestSpatialSplashController through their assertions.
 * The first test takes one spatial lease through request, acquire, running, stopping and release,
 * then cancels a flat request. The second test drives the splash with explicit millisecond
 * timestamps, so no real clock decides the outcome.
 */
package org.solrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The rules the launcher's start and hand-off rest on: the one engine's lease and the splash gate. */
public class SpatialLaunchRulesTest {
    @Test
    public void oneEngineLeaseAtATimeAndHandOffWaitsForItsRelease() throws Exception {
        // While this spatial request is pending, a flat request is refused with
        // INVALID_GENERATION.
        long spatial = SdlEngineLease.request(SdlEngineLease.Mode.SPATIAL);
        assertEquals(SdlEngineLease.INVALID_GENERATION, SdlEngineLease.request(SdlEngineLease.Mode.FLAT));
        // The activity takes over the pending request, so its lease carries the spatial
        // generation. A second acquire gets null while this lease is held.
        SdlEngineLease.Lease lease = SdlEngineLease.acquireForActivity();
        assertEquals(spatial, lease.generation);
        assertNull(SdlEngineLease.acquireForActivity());
        // A request that an activity has already taken can no longer be cancelled.
        assertFalse(SdlEngineLease.cancelRequest(spatial));
        assertTrue(SdlEngineLease.markRunning(lease));

        // The future must stay incomplete through markStopping and complete with true only after
        // release, within the 5000 ms given here.
        CompletableFuture<Boolean> released = SdlEngineLease.awaitReleaseAsync(spatial, 5_000L);
        SdlEngineLease.markStopping(lease);
        // A stopping lease still counts as spatial running; only release clears it.
        assertTrue(SdlEngineLease.isCurrentSpatialRunning());
        assertFalse(released.isDone());
        SdlEngineLease.release(lease);
        assertTrue(released.get(5, TimeUnit.SECONDS));
        assertFalse(SdlEngineLease.isCurrentSpatialRunning());

        // A request nobody took is cancelled at once; an activity started without one plays flat.
        long flat = SdlEngineLease.request(SdlEngineLease.Mode.FLAT);
        assertTrue(SdlEngineLease.cancelRequest(flat));
        assertEquals(SdlEngineLease.State.RELEASED, SdlEngineLease.stateOf(flat));
        // With no request pending, acquire still returns a lease, and its mode is FLAT.
        SdlEngineLease.Lease plain = SdlEngineLease.acquireForActivity();
        assertEquals(SdlEngineLease.Mode.FLAT, plain.mode);
        SdlEngineLease.release(plain);
    }

    @Test
    public void splashRevealsWhenTheGameIsReadyOrTimesOut() {
        // A new controller blocks nothing until start is called with the time it began.
        QuestSpatialSplashController splash = new QuestSpatialSplashController();
        assertFalse(splash.blocksGamePresentation());
        splash.start(0L);
        assertTrue(splash.blocksGamePresentation());
        // Times are milliseconds after start(0). With no panel attached, 700 still waits and 750
        // reveals.
        assertEquals(QuestSpatialSplashController.Decision.WAIT, splash.evaluate(700L, false));
        // A splash panel that never attaches gives way after the grace time.
        assertEquals(QuestSpatialSplashController.Decision.REVEAL, splash.evaluate(750L, false));

        // Calling start again begins a second run from time 0.
        splash.start(0L);
        assertTrue(splash.panelAttached(100L));
        // With the panel attached at 100 and the game ready, 1299 still waits and 1300 reveals.
        assertEquals(QuestSpatialSplashController.Decision.WAIT, splash.evaluate(1_299L, true));
        assertEquals(QuestSpatialSplashController.Decision.REVEAL, splash.evaluate(1_300L, true));
        // If the game never reports ready, the splash holds until 5000 and then reveals anyway.
        assertEquals(QuestSpatialSplashController.Decision.WAIT, splash.evaluate(4_999L, false));
        assertEquals(QuestSpatialSplashController.Decision.REVEAL, splash.evaluate(5_000L, false));
        // beginReveal succeeds only on its first call.
        assertTrue(splash.beginReveal());
        assertFalse(splash.beginReveal());
        splash.finish();
        assertFalse(splash.blocksGamePresentation());
    }
}
