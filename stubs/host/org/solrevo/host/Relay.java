/*
 * Binds to port 0 on the loopback address, so each Relay gets a free port that url reports. Every
 * upgraded socket gets its own Peer listener. Changes to rooms, roomOf and open all happen under
 * the relay's lock. A socket that closes or fails leaves its room, and a room is dropped once it
 * has no sockets left. close sends 1001 to every open socket before it shuts down the server.
 */
package org.solrevo.host;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's multiplayer relay server: a small WebSocket relay on 127.0.0.1, built on
 * OkHttp's MockWebServer. "create" opens a room under a fresh eight-character access code, "join"
 * enters an open room by its code (two peers a room), each peer gets its own id in "ready", and
 * binary frames go unchanged to the other peer of the room. Errors: "invite" (unknown code),
 * "full", "version" (other protocol or compatibility numbers), "bad_json", "bad_request".
 */
public final class Relay implements Closeable {
    private static final String CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final MockWebServer server = new MockWebServer();
    private final int protocol;
    private final int compatibility;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<WebSocket>> rooms = new HashMap<>();
    private final Map<WebSocket, String> roomOf = new HashMap<>();
    private final Set<WebSocket> open = new HashSet<>();
    private long nextPeerId = 1;

    public Relay() throws IOException {
        this(1, 1);
    }

    /** A relay that speaks the given protocol and compatibility numbers. */
    public Relay(int protocol, int compatibility) throws IOException {
        this.protocol = protocol;
        this.compatibility = compatibility;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Peer());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The address to give the client's relay setting. */
    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/relay";
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            for (WebSocket socket : open) socket.close(1001, "relay closing");
        }
        server.shutdown();
    }

    private synchronized void control(WebSocket socket, String text) {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            error(socket, "bad_json", "The request is not JSON.");
            return;
        }
        String type = message.optString("type");
        if (roomOf.containsKey(socket) || !("create".equals(type) || "join".equals(type))) {
            error(socket, "bad_request", "Expected one create or join request.");
            return;
        }
        if (message.optInt("protocol", -1) != protocol || message.optInt("compatibility", -1) != compatibility) {
            error(socket, "version", "This relay speaks protocol " + protocol + ", compatibility " + compatibility + ".");
            return;
        }
        String code;
        if ("create".equals(type)) {
            do {
                StringBuilder fresh = new StringBuilder();
                for (int i = 0; i < 8; i++) fresh.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
                code = fresh.toString();
            } while (rooms.containsKey(code));
            rooms.put(code, new ArrayList<>());
        } else {
            code = message.optString("code");
            if (!rooms.containsKey(code)) {
                error(socket, "invite", "No room has this access code.");
                return;
            }
            if (rooms.get(code).size() >= 2) {
                error(socket, "full", "The room is full.");
                return;
            }
        }
        rooms.get(code).add(socket);
        roomOf.put(socket, code);
        try {
            socket.send(new JSONObject().put("type", "ready").put("peerId", nextPeerId++).put("code", code).toString());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void error(WebSocket socket, String code, String text) {
        try {
            socket.send(new JSONObject().put("type", "error").put("code", code).put("message", text).toString());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private synchronized void forward(WebSocket from, ByteString frame) {
        String code = roomOf.get(from);
        if (code == null) return;
        for (WebSocket peer : rooms.get(code)) {
            if (peer != from) peer.send(frame);
        }
    }

    private synchronized void leave(WebSocket socket) {
        open.remove(socket);
        String code = roomOf.remove(socket);
        if (code == null) return;
        List<WebSocket> peers = rooms.get(code);
        peers.remove(socket);
        if (peers.isEmpty()) rooms.remove(code);
    }

    private final class Peer extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (Relay.this) {
                open.add(socket);
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            control(socket, text);
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            forward(socket, bytes);
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            leave(socket);
            socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable error, Response response) {
            leave(socket);
        }
    }
}
