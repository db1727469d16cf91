/*
 * Keeps one WebSocket session to a multiplayer relay. start() opens it and, once it is open, sends
 * a JSON create or join request. The relay's JSON "ready" reply is validated and then reported to
 * native code and the activity, after which binary game frames flow both ways. Outgoing frames go
 * straight to the socket through sendFrame(), while incoming frames wait in a bounded queue that
 * the caller drains with pollFrame(). A generation counter, bumped by every start() and stop(),
 * lets callbacks from replaced sockets see that they are stale, and every failure path goes
 * through notifyFailure, which reports at most once per attempt.
 */
package org.solrevo.android;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the WebSocket connection to the Tiberian Dawn relay.
 *
 * <p>Only one connection is active at a time. All mutable state is guarded by {@link #LOCK}; each
 * connection attempt gets a new generation so callbacks from older sockets are ignored.</p>
 */
public final class AndroidRelayClient
{
	private static final String TAG = "SolreVoRelay";
	private static final String RELAY_URL = "wss://relay.example/tiberian-dawn-relay";

	private static final int PROTOCOL_VERSION = 1;
	private static final int COMPATIBILITY_VERSION = 1;
	private static final int MAX_CONTROL_BYTES = 4096;
	/**
	 * Binary frames in either direction must be between 24 and this many bytes; anything outside
	 * that range is refused on send and ends the connection on receive.
	 */
	private static final int MAX_FRAME_BYTES = 1048;
	/**
	 * Maximum number of inbound frames held until pollFrame() drains them; reaching it ends the
	 * connection rather than dropping frames.
	 */
	private static final int MAX_QUEUE = 512;
	/**
	 * Limit on bytes OkHttp has queued but not yet written; sendFrame() treats going over it as a
	 * failure.
	 */
	private static final long MAX_OUTGOING_QUEUE_BYTES = 512L * 1048L;

	private static final Object LOCK = new Object();
	private static final ArrayDeque<byte[]> INCOMING = new ArrayDeque<>();
	/**
	 * A read timeout of zero disables it, so an idle game link is not dropped, and the 30 second
	 * pings check the link instead; with redirects and retries off, the handshake is never sent
	 * elsewhere or repeated.
	 */
	private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
		.connectTimeout(15, TimeUnit.SECONDS)
		.readTimeout(0, TimeUnit.MILLISECONDS)
		.writeTimeout(15, TimeUnit.SECONDS)
		.pingInterval(30, TimeUnit.SECONDS)
		.followRedirects(false)
		.followSslRedirects(false)
		.retryOnConnectionFailure(false)
		.build();

	private static WebSocket socket;
	/**
	 * Incremented by each start() and stop(); a listener built with an older value treats all of
	 * its callbacks as stale.
	 */
	private static long generation;
	private static boolean connecting;
	private static boolean ready;
	private static boolean host;
	/**
	 * Set once a failure has been reported or stop() has run; it blocks further reports and makes
	 * isReady() and sendFrame() refuse until start() clears it.
	 */
	private static boolean failureNotified;

	private AndroidRelayClient() {}

	/** Opens or replaces the relay connection for the creating or joining player. */
	public static void start(boolean create, String accessCode)
	{
		final String normalizedAccessCode = MultiplayerAccessCode.normalize(accessCode);
		// stop() leaves failureNotified set, so it is cleared here, otherwise the invalid-code
		// report below would be swallowed.
		stop();
		synchronized (LOCK)
		{
			failureNotified = false;
		}

		// Only joining needs a code; a creator gets its code from the relay's reply.
		if (!create && !MultiplayerAccessCode.isValid(normalizedAccessCode))
		{
			notifyFailure("invite",
				"The access code must contain exactly eight letters or digits.");
			return;
		}

		final long requestGeneration;
		synchronized (LOCK)
		{
			// Claims a fresh generation, so any callback still pending from an earlier socket now
			// fails the current() check.
			requestGeneration = ++generation;
			host = create;
			connecting = true;
			ready = false;
			failureNotified = false;
			INCOMING.clear();
		}

		final Request request;
		try
		{
			// The relay address can be overridden with the solrevo.relay.url system property; a
			// malformed address makes the builder throw.
			request = new Request.Builder()
				.url(System.getProperty("solrevo.relay.url", RELAY_URL))
				.build();
		}
		catch (IllegalArgumentException error)
		{
			notifyFailure("network", "The relay URL is invalid.");
			return;
		}

		// The listener's callbacks take LOCK, so holding it keeps them waiting until the socket is
		// stored: on a fast link the connection can open before newWebSocket returns. stop() or a
		// failure may already have run; in that case the new socket is cancelled instead of stored.
		synchronized (LOCK)
		{
			final WebSocket created = CLIENT.newWebSocket(
				request,
				new RelayListener(create, normalizedAccessCode, requestGeneration)
			);
			if (generation == requestGeneration && connecting)
				socket = created;
			else
				created.cancel();
		}
	}

	/** Closes the current connection and invalidates all of its callbacks. */
	public static void stop()
	{
		final WebSocket oldSocket;
		synchronized (LOCK)
		{
			// Bumping the generation and setting failureNotified together keep any late callback
			// of the old socket from reporting ready or failure.
			generation++;
			oldSocket = socket;
			socket = null;
			connecting = false;
			ready = false;
			failureNotified = true;
			INCOMING.clear();
		}
		// The close is issued after the lock is released; code 1000 marks a normal shutdown.
		if (oldSocket != null)
			oldSocket.close(1000, "client closing");
	}

	public static boolean isReady()
	{
		synchronized (LOCK)
		{
			// All three must hold: a ready reply was accepted, a socket is stored, and no failure
			// or stop has happened since.
			return ready && socket != null && !failureNotified;
		}
	}

	public static boolean sendFrame(byte[] frame)
	{
		// Frames outside 24..MAX_FRAME_BYTES are rejected without touching the connection.
		if (frame == null || frame.length < 24 || frame.length > MAX_FRAME_BYTES)
			return false;

		final WebSocket current;
		synchronized (LOCK)
		{
			if (!ready || failureNotified || socket == null)
				return false;
			// The socket is copied out so the send itself runs without holding the lock.
			current = socket;
		}
		try
		{
			// Going over the outgoing limit is fatal rather than a drop: notifyFailure closes the
			// socket and later sends are refused.
			if (current.queueSize() > MAX_OUTGOING_QUEUE_BYTES)
			{
				notifyFailure("send_queue", "Relay send queue exceeded its safety limit.");
				return false;
			}
			return current.send(ByteString.of(frame));
		}
		catch (RuntimeException error)
		{
			notifyFailure(errorMessage(error, "Relay send failed"));
			return false;
		}
	}

	/** Pops the oldest inbound frame, or returns null when none is queued. */
	public static byte[] pollFrame()
	{
		synchronized (LOCK)
		{
			return INCOMING.pollFirst();
		}
	}

	/**
	 * A callback belongs to the live attempt only if its socket is the stored one, its generation
	 * is the latest, and no failure has been reported.
	 */
	private static boolean current(WebSocket webSocket, long requestGeneration)
	{
		synchronized (LOCK)
		{
			return socket == webSocket && generation == requestGeneration && !failureNotified;
		}
	}

	private static void notifyReady(long peerId, String accessCode, boolean isHost)
	{
		try
		{
			// If the native library is missing, this is logged and the activity is still told the
			// room is ready.
			nativeRelayReady(peerId, accessCode);
		}
		catch (UnsatisfiedLinkError error)
		{
			Log.e(TAG, "Native relay bridge unavailable", error);
		}
		SolreVoActivity.notifyAndroidRelayReady(accessCode, isHost);
	}

	private static void notifyFailure(String code, String message)
	{
		// A blank message falls back to a generic text and a long one is cut to 256 characters, so
		// a 300-character server message keeps its first 256; a blank code becomes "network".
		final String safeMessage = message == null || message.length() == 0
			? "Relay connection failed." : message.length() > 256 ? message.substring(0, 256) : message;
		final String safeCode = code == null || code.length() == 0 ? "network" : code;
		Log.w(TAG, "Relay failure (" + safeCode + "): " + safeMessage);
		boolean notify;
		WebSocket failedSocket;
		synchronized (LOCK)
		{
			// Only the first caller after start() gets notify set to true; later failures in the
			// same attempt just log and return.
			notify = !failureNotified;
			failedSocket = socket;
			socket = null;
			failureNotified = true;
			connecting = false;
			ready = false;
		}
		if (!notify)
			return;
		if (failedSocket != null)
			failedSocket.close(1008, "relay failure");
		try
		{
			nativeRelayFailed(safeMessage);
		}
		catch (UnsatisfiedLinkError error)
		{
			Log.e(TAG, "Native relay failure bridge unavailable", error);
		}
		SolreVoActivity.notifyAndroidRelayFailure(safeCode);
	}

	private static void notifyFailure(String message)
	{
		notifyFailure("network", message);
	}

	private static String errorMessage(Throwable error, String fallback)
	{
		final String message = error == null ? null : error.getMessage();
		return message == null || message.length() == 0 ? fallback : message;
	}

	/**
	 * For a joiner this builds an object with type "join", protocol 1, compatibility 1 and the
	 * code; a creator's request has no code. An encoding over 4096 UTF-8 bytes throws, and onOpen
	 * turns that into a failure report.
	 */
	private static String controlMessage(boolean create, String accessCode)
	{
		final JSONObject request = new JSONObject();
		try
		{
			request.put("type", create ? "create" : "join");
			request.put("protocol", PROTOCOL_VERSION);
			request.put("compatibility", COMPATIBILITY_VERSION);
			if (!create)
				request.put("code", accessCode);
		}
		catch (JSONException impossible)
		{
			// put() only throws for a null key or a non-finite number, and neither occurs here, so
			// the checked exception is wrapped as an unchecked one.
			throw new IllegalStateException("Could not encode relay request", impossible);
		}
		final byte[] encoded = request.toString().getBytes(StandardCharsets.UTF_8);
		if (encoded.length > MAX_CONTROL_BYTES)
			throw new IllegalArgumentException("Relay request is too large");
		return new String(encoded, StandardCharsets.UTF_8);
	}

	private static String accessCodeFromRelayValue(String value)
	{
		return MultiplayerAccessCode.normalize(value);
	}

	private static final class RelayListener extends WebSocketListener
	{
		private final boolean create;
		private final String accessCode;
		private final long requestGeneration;

		RelayListener(boolean create, String accessCode, long requestGeneration)
		{
			this.create = create;
			this.accessCode = accessCode;
			this.requestGeneration = requestGeneration;
		}

		@Override
		public void onOpen(WebSocket webSocket, Response response)
		{
			// A socket that opens after stop() or a newer start() is closed normally without
			// sending a request.
			if (!current(webSocket, requestGeneration))
			{
				webSocket.close(1000, "stale connection");
				return;
			}

			final String message;
			try
			{
				message = controlMessage(create, accessCode);
			}
			catch (RuntimeException error)
			{
				notifyFailure(errorMessage(error, "Relay request could not be encoded."));
				return;
			}
			// OkHttp's send() returns false when the socket is closing or closed, or when its
			// outgoing buffer is full.
			if (!webSocket.send(message))
				notifyFailure("Relay request could not be sent.");
		}

		@Override
		public void onMessage(WebSocket webSocket, String text)
		{
			if (!current(webSocket, requestGeneration))
				return;
			// Size is measured in UTF-8 bytes, the same way as the limit on outgoing requests.
			if (text.getBytes(StandardCharsets.UTF_8).length > MAX_CONTROL_BYTES)
			{
				notifyFailure("Relay control response is too large.");
				webSocket.close(1009, "control message too large");
				return;
			}

			final JSONObject response;
			try
			{
				response = new JSONObject(text);
			}
			catch (JSONException error)
			{
				notifyFailure("Relay returned invalid control data.");
				webSocket.close(1002, "invalid control data");
				return;
			}

			// A missing type reads as empty and falls to the unexpected-response branch.
			final String type = response.optString("type", "");
			if ("error".equals(type))
			{
				// An error reply passes on the relay's own code and message; notifyFailure itself
				// closes the stored socket.
				notifyFailure(
					response.optString("code", "network"),
					response.optString("message", "Relay rejected the request.")
				);
				return;
			}
			if (!"ready".equals(type))
			{
				notifyFailure("Relay returned an unexpected control response.");
				webSocket.close(1002, "unexpected control response");
				return;
			}

			final long peerId = response.optLong("peerId", 0);
			final String codeValue = response.optString("code", "");
			final String inviteValue = response.optString("invite", "");
			// The room code is taken from "code", else "invite", else "roomCode"; for example, a
			// reply with only "invite" uses that value.
			final String selectedAccessCodeValue = codeValue.length() > 0 ? codeValue
				: inviteValue.length() > 0 ? inviteValue : response.optString("roomCode", "");
			final String assignedAccessCode = accessCodeFromRelayValue(selectedAccessCodeValue);
			final String invite = accessCodeFromRelayValue(inviteValue);
			// The reply is rejected when the peer id is outside 1..0xffffffff (the unsigned 32-bit
			// range), when the chosen code is not valid after normalising, when code and invite
			// are both present but disagree, or when a joiner is given a room other than the one
			// it asked for.
			if (peerId <= 0 || peerId > 0xffffffffL || !MultiplayerAccessCode.isValid(assignedAccessCode) ||
				(codeValue.length() > 0 && inviteValue.length() > 0 && (!MultiplayerAccessCode.isValid(invite) ||
					!assignedAccessCode.equals(invite))) || (!create && !assignedAccessCode.equals(accessCode)))
			{
				notifyFailure("Relay returned an invalid room identity.");
				webSocket.close(1002, "invalid room identity");
				return;
			}

			synchronized (LOCK)
			{
				// State may have changed while parsing, so the check is repeated under the lock
				// before the session is marked ready; the lock is reentrant, so current() can take
				// it again here.
				if (!current(webSocket, requestGeneration))
					return;
				connecting = false;
				ready = true;
				host = create;
			}
			notifyReady(peerId, assignedAccessCode, create);
		}

		@Override
		public void onMessage(WebSocket webSocket, ByteString bytes)
		{
			if (!current(webSocket, requestGeneration))
				return;
			// Inbound frames get the same bounds as outbound ones; a bad size ends the session
			// with close code 1009 (message too big).
			if (bytes.size() < 24 || bytes.size() > MAX_FRAME_BYTES)
			{
				notifyFailure("Relay frame is outside the supported size limit.");
				webSocket.close(1009, "relay frame too large");
				return;
			}
			synchronized (LOCK)
			{
				// Checked again under the lock, so a frame is never queued for a session that
				// stop() or a failure ended after the first check.
				if (!current(webSocket, requestGeneration))
					return;
				if (INCOMING.size() >= MAX_QUEUE)
				{
					notifyFailure("Relay receive queue exceeded its safety limit.");
					webSocket.close(1008, "slow receiver");
					return;
				}
				// The bytes are copied out of the ByteString before being queued.
				INCOMING.addLast(bytes.toByteArray());
			}
		}

		@Override
		public void onClosing(WebSocket webSocket, int code, String reason)
		{
			// A close started by either side of the live session counts as a failure; closes of
			// stale or already-failed sockets are ignored because current() is false for them.
			if (current(webSocket, requestGeneration))
				notifyFailure(reason == null || reason.length() == 0 ? "Relay connection is closing." : reason);
		}

		@Override
		public void onClosed(WebSocket webSocket, int code, String reason)
		{
			if (current(webSocket, requestGeneration))
				notifyFailure("Relay connection closed.");
		}

		@Override
		public void onFailure(WebSocket webSocket, Throwable error, Response response)
		{
			// Uses the exception's message if it has one, otherwise a generic text.
			if (current(webSocket, requestGeneration))
				notifyFailure(errorMessage(error, "Relay connection failed."));
		}
	}

	/**
	 * Implemented in native code; both call sites catch UnsatisfiedLinkError, so a missing binding
	 * is only logged.
	 */
	private static native void nativeRelayReady(long peerId, String accessCode);
	private static native void nativeRelayFailed(String message);
}
