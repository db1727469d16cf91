/*
 * Drives the game's multiplayer dialogs against a local Relay and checks what reaches
 * Engine.relayEvents, Engine.multiplayerChoices and AndroidRelayClient. Each test starts a fresh
 * relay and publishes its address in the solrevo.relay.url system property before the activity is
 * built, so the client connects there. Peer plays another player's device: it sends one JSON
 * create or join request and queues every text and binary message it receives. The failure test
 * repoints the property per case to other relays or to a closed port, and the client reads it
 * again on each start. Teardown stops the client before the activity and the relay, then clears
 * the property so the next test starts clean.
 */
package org.solrevo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.solrevo.host.Engine;
import org.solrevo.host.Relay;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    /**
     * Created anew for each test; its url() is what the client is pointed at.
     */
    private Relay relay;
    private ActivityController<SolreVoActivity> controller;
    private SolreVoActivity activity;

    /** Another player's device: a plain WebSocket peer of the relay. */
    private static final class Peer extends WebSocketListener {
        /**
         * Control messages in arrival order; code() consumes the first one, the relay's answer to
         * the request.
         */
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        /**
         * Binary game frames relayed from the other client, kept separate from the control texts.
         */
        final BlockingQueue<ByteString> frames = new LinkedBlockingQueue<>();
        final WebSocket socket;

        Peer(String url, String request) {
            // The socket opens asynchronously; OkHttp queues the request sent on the next line
            // until the handshake completes.
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), this);
            socket.send(request);
        }

        /**
         * Waits at most five seconds for the next control message and returns its "code" field,
         * the room's access code.
         */
        String code() throws Exception {
            return new JSONObject(texts.poll(5, TimeUnit.SECONDS)).getString("code");
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            texts.add(text);
        }

        @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
            frames.add(bytes);
        }

        /**
         * Answers the server's close with a normal 1000 closure so both sides finish the close
         * handshake.
         */
        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }
    }

    @Before
    public void startGameAndRelay() throws Exception {
        relay = new Relay();
        // Must be set before the activity is built, because the client reads the relay address
        // from this property.
        System.setProperty("solrevo.relay.url", relay.url());
        controller = Robolectric.buildActivity(SolreVoActivity.class).setup();
        // The activity passes a multiplayer choice to the engine only while its window has focus;
        // SolreVoActivityTest checks this.
        controller.windowFocusChanged(true);
        activity = controller.get();
    }

    @After
    public void stop() throws Exception {
        // Stops the client before the activity is destroyed and before the relay it is connected
        // to is closed.
        AndroidRelayClient.stop();
        controller.pause().stop().destroy();
        relay.close();
        System.clearProperty("solrevo.relay.url");
    }

    /** The showing dialog with this title, in the language the engine last chose. */
    private AlertDialog dialog(int title) throws InterruptedException {
        // After the engine switches the language, titles must be looked up through the wrapped
        // context, or they would not match the German dialogs.
        return TestViews.awaitDialog(LanguagePreferences.wrap(activity).getString(title));
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Opens the engine's multiplayer menu and clicks the item at this index: 1 creates a room and
     * 2 joins one. Idling the main looper runs the handlers the click posts.
     */
    private void choose(int item) throws InterruptedException {
        Engine.openMultiplayerDialog();
        shadowOf(dialog(R.string.multiplayer_title)).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(AlertDialog dialog) {
        // The join editor's custom view holds the input field as its first child.
        return (EditText) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    /** A server that answers the client's request with one scripted control message. */
    private static MockWebServer scriptedRelay(String reply) throws Exception {
        // Binds to loopback on port 0, so the system picks a free port. The reply goes back for
        // every text the client sends, whatever it contains.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onMessage(WebSocket socket, String text) {
                socket.send(reply);
            }

            @Override public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }
        }));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /**
     * Runs 200 ms of posted main-looper work so the choice reaches the engine, then returns the
     * newest one. It throws if no choice was recorded.
     */
    private int lastChoice() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return Engine.multiplayerChoices.get(Engine.multiplayerChoices.size() - 1);
    }

    @Test
    public void createShowsTheRoomCodeAndContinuesToTheNetworkGame() throws Exception {
        // Started in English, then switched by the engine: the dialogs read in German throughout.
        SolreVoActivity.persistLanguagePreferenceFromNative(LanguagePreferences.GERMAN);
        // Item 1 creates a room on the local relay.
        choose(1);
        AlertDialog ready = dialog(R.string.multiplayer_room_ready);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The connecting dialog is shown just before the room-ready dialog, so it is second to
        // last in the shown list.
        assertEquals("Verbindung wird hergestellt…", message((AlertDialog) shown.get(shown.size() - 2)));
        // The access code is copied to the clipboard, and the ready dialog's message begins with
        // that same code.
        String code = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(MultiplayerAccessCode.isValid(code));
        assertTrue(message(ready).startsWith("Zugangscode: " + code + "\n"));
        // The first relay event names peer 1 and the room's code.
        assertEquals("ready 1 " + code, Engine.relayEvents.get(0));
        ready.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the ready dialog hands choice 2 to the engine, and the client stays
        // connected.
        assertEquals(2, lastChoice());
        assertTrue(AndroidRelayClient.isReady());
    }

    @Test
    public void joinEnforcesTheCodeGrammarAndExchangesFramesWithTheHost() throws Exception {
        // The host creates the room with protocol 1 and compatibility 1, the same values the
        // client sends.
        Peer host = new Peer(relay.url(), "{\"type\":\"create\",\"protocol\":1,\"compatibility\":1}");
        String code = host.code();

        choose(2);
        AlertDialog editor = dialog(R.string.multiplayer_join);
        EditText input = findEditText(editor);
        // "ab-1" is refused outright, so the field stays empty.
        input.setText("ab-1");
        assertEquals("", input.getText().toString());
        // A lowercase prefix of five characters is accepted as typed, but confirming it sets the
        // invalid-code error and keeps the dialog open.
        input.setText(code.substring(0, 5).toLowerCase());
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.multiplayer_invalid_access_code), input.getError().toString());
        assertTrue(editor.isShowing());
        input.append(code.substring(5));
        // The extra "X" is dropped, so the field holds exactly the lowercase prefix plus the rest
        // of the code.
        input.append("X");
        assertEquals(code.toLowerCase().substring(0, 5) + code.substring(5), input.getText().toString());
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(editor.isShowing());

        // The join runs off the main thread, so the test waits until a choice has been recorded.
        TestViews.await(() -> !Engine.multiplayerChoices.isEmpty());
        assertEquals(2, lastChoice());
        assertTrue(Engine.relayEvents.get(0).endsWith(" " + code));

        // A 24-byte frame is the smallest size the client accepts. It reaches the host unchanged,
        // and the host's 40-byte reply comes back through pollFrame.
        byte[] frame = new byte[24];
        frame[0] = 7;
        assertTrue(AndroidRelayClient.sendFrame(frame));
        assertArrayEquals(frame, host.frames.poll(5, TimeUnit.SECONDS).toByteArray());
        byte[] reply = new byte[40];
        reply[39] = 9;
        host.socket.send(ByteString.of(reply));
        assertArrayEquals(reply, TestViews.await(AndroidRelayClient::pollFrame));
        host.socket.close(1000, null);
    }

    @Test
    public void relayFailuresShowTheirMessageAndCancel() throws Exception {
        // A host and a second player fill the room, so a further join with this code fails as
        // full.
        Peer host = new Peer(relay.url(), "{\"type\":\"create\",\"protocol\":1,\"compatibility\":1}");
        String code = host.code();
        Peer second = new Peer(relay.url(), "{\"type\":\"join\",\"protocol\":1,\"compatibility\":1,\"code\":\"" + code + "\"}");
        second.code();

        // The case table expects a compatibility error from this relay.
        Relay newer = new Relay(1, 2);
        // Answers any request with a bad_request error, which the client reports as a protocol
        // error.
        MockWebServer strict = scriptedRelay("{\"type\":\"error\",\"code\":\"bad_request\",\"message\":\"no\"}");
        int closedPort;
        // Binds a free port and releases it at once, so later connections to it find nothing
        // listening and fail as a network error.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = probe.getLocalPort();
        }

        // Each row holds the relay url, the access code to join (or null to create a room) and the
        // expected failure message.
        Object[][] cases = {
            {relay.url(), "ZZZZ2222", R.string.multiplayer_error_access_code},
            {relay.url(), code, R.string.multiplayer_error_full},
            {newer.url(), null, R.string.multiplayer_error_compatibility},
            {"ws://127.0.0.1:" + strict.getPort() + "/relay", null, R.string.multiplayer_error_protocol},
            {"ws://127.0.0.1:" + closedPort + "/relay", null, R.string.multiplayer_error_network},
        };
        for (Object[] failure : cases) {
            // Set before each attempt, because the client reads the address every time it starts.
            System.setProperty("solrevo.relay.url", (String) failure[0]);
            if (failure[1] == null) {
                choose(1);
            } else {
                choose(2);
                AlertDialog editor = dialog(R.string.multiplayer_join);
                findEditText(editor).setText((String) failure[1]);
                editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            AlertDialog failed = dialog(R.string.multiplayer_connection_failed);
            assertEquals(activity.getString((Integer) failure[2]), message(failed));
            assertFalse(AndroidRelayClient.isReady());
            failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Confirming the failure dialog cancels, so the engine gets choice 0.
            assertEquals(0, lastChoice());
        }
        // One choice for each of the five cases.
        assertEquals(5, Engine.multiplayerChoices.size());
        newer.close();
        strict.shutdown();
    }

    @Test
    public void clientRejectsAnInvalidRoomIdentityAndOversizeFrames() throws Exception {
        // A ready reply carrying peerId 0 is refused as an invalid room identity when the client
        // creates a room.
        MockWebServer server = scriptedRelay("{\"type\":\"ready\",\"peerId\":0,\"code\":\"ABCD2345\"}");
        System.setProperty("solrevo.relay.url", "ws://127.0.0.1:" + server.getPort() + "/relay");
        // true starts a room creation with an empty code; later in this test, false with a code
        // joins a room.
        AndroidRelayClient.start(true, "");
        TestViews.await(() -> Engine.relayEvents.isEmpty() ? null : Engine.relayEvents.get(0));
        assertEquals("failed Relay returned an invalid room identity.", Engine.relayEvents.get(0));
        assertFalse(AndroidRelayClient.isReady());
        // A client that is not ready refuses to send.
        assertFalse(AndroidRelayClient.sendFrame(new byte[24]));
        server.shutdown();

        // A joined client refuses frames outside 24..1048 bytes both ways.
        Peer host = new Peer(relay.url(), "{\"type\":\"create\",\"protocol\":1,\"compatibility\":1}");
        String code = host.code();
        System.setProperty("solrevo.relay.url", relay.url());
        // A lowercase code is still accepted for joining.
        AndroidRelayClient.start(false, code.toLowerCase());
        TestViews.await(AndroidRelayClient::isReady);
        // Sizes of 23 and 1049 bytes lie just outside the 24..1048 range, so both are refused
        // before sending.
        assertFalse(AndroidRelayClient.sendFrame(new byte[23]));
        assertFalse(AndroidRelayClient.sendFrame(new byte[1049]));
        host.socket.send(ByteString.of(new byte[1049]));
        // Index 0 holds the earlier invalid-identity failure and index 1 the join's event, so the
        // oversize failure arrives as the third event.
        TestViews.await(() -> Engine.relayEvents.size() == 3 ? true : null);
        assertEquals("failed Relay frame is outside the supported size limit.", Engine.relayEvents.get(2));
        // The oversize frame is not queued, and the failure leaves the client not ready.
        assertNull(AndroidRelayClient.pollFrame());
        assertFalse(AndroidRelayClient.isReady());
    }
}
