/*
 * Records each relay callback as text in Engine.relayEvents, under Engine's lock.
 */
package org.solrevo.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.solrevo.android.AndroidRelayClient;

/** Engine stand-in: the engine's side of the relay callbacks. */
@Implements(AndroidRelayClient.class)
public class ShadowAndroidRelayClient {
    @Implementation
    protected static void nativeRelayReady(long peerId, String accessCode) {
        synchronized (Engine.class) {
            Engine.relayEvents.add("ready " + peerId + " " + accessCode);
        }
    }

    @Implementation
    protected static void nativeRelayFailed(String message) {
        synchronized (Engine.class) {
            Engine.relayEvents.add("failed " + message);
        }
    }
}
