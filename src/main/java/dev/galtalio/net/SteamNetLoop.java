package dev.galtalio.net;

import dev.galtalio.steam.SteamDispatch;
import dev.galtalio.steam.SteamNative;
import dev.galtalio.steam.SteamSockets;

import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

/**
 * The single thread that owns every Steam call and every bridge. Other
 * threads hand their work over through a task queue. Each tick this drains
 * the task queue, pumps Steam, and ferries bytes between every connection
 * and its local socket.
 */
public final class SteamNetLoop implements AutoCloseable {

	/** Max messages drained from Steam per connection per tick, bounding fairness. */
	private static final int MAX_RECEIVES_PER_TICK = 32;
	/** Max outbound chunks handed to Steam per connection per tick, bounding fairness. */
	private static final int MAX_SENDS_PER_TICK = 32;

	/** Debug logging, gated so production stays silent on a normal server. */
	private static final boolean DEBUG = Boolean.getBoolean("galtalio.debug");

	/**
	 * The loop parks only after a tick that did no work, so a busy connection is never slowed and
	 * an idle loop wakes within half a millisecond.
	 */
	private static final long IDLE_PARK_NANOS = 500_000; // 0.5ms when nothing happened.

	private final SteamNative steam;
	private final SteamSockets sockets;
	/**
	 * Concurrent maps because bridgeCount and describeBridges read them from other threads while
	 * the loop thread changes them.
	 */
	private final Map<Integer, Bridge> bridges = new ConcurrentHashMap<>();

	private final Map<Integer, DatagramBridge> datagramBridges = new ConcurrentHashMap<>();

	/**
	 * Connections the loop now polls by hand, during a handshake or under a
	 * bridge. The status-change callback leaves them alone.
	 */
	private final Set<Integer> owned = ConcurrentHashMap.newKeySet();

	/** Connections still swapping identity or parameters before they become a bridge. */
	private final Map<Integer, HandshakeState> handshakes = new ConcurrentHashMap<>();

	/**
	 * Live tunnels whose connection died but whose sid promised to come back.
	 * Each holds its outbound buffers and keeps counting inbound traffic for
	 * the watermark, so a resume picks up exactly the byte it lost.
	 */
	private final Map<SessionKey, Bridge> parkedSessions = new ConcurrentHashMap<>();
	/** When each parked session went dark, to expire the abandoned ones. */
	private final Map<SessionKey, Long> parkedSince = new ConcurrentHashMap<>();

	/** Host and client keep separate namespaces, two roles can coincide. */
	private record SessionKey(long sessionId, boolean hostSide) {}

	/**
	 * A parked session gets 20 seconds to resume before expireParked closes it.
	 */
	private static final long RESUME_WINDOW_MILLIS = 20_000;

	/** Off-thread work shipped onto this thread. */
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final Thread thread;
	private volatile SteamDispatch dispatch;
	private volatile InboundHandler inboundHandler;
	private volatile Supplier<Handshake> inboundHandshake;
	private volatile java.util.function.LongConsumer sessionLostHandler;
	private volatile java.util.function.Consumer<SteamDispatch.JoinRequest> joinRequestHandler;
	/**
	 * Written by close on another thread and read by the loop at the top of every tick.
	 */
	private volatile boolean running = true;
	/** Completed when the loop thread ends, by close or by an exception. */
	private final CompletableFuture<Void> stopped = new CompletableFuture<>();

	/** A handshake plus whether its onOpen has already run. */
	private static final class HandshakeState {
		final Handshake handshake;
		/**
		 * Only touched on the loop thread, so it needs no volatile.
		 */
		boolean opened;

		HandshakeState(Handshake handshake) {
			this.handshake = handshake;
		}
	}

	/** Chooses the local target for an inbound peer connection, or {@code null} to refuse. */
	public interface InboundHandler {
		Socket accept(int connection) throws java.io.IOException;
	}

	public SteamNetLoop(SteamNative steam) {
		this.steam = steam;
		this.sockets = new SteamSockets(steam);
		// Counted down in a finally block, so the constructor returns or throws even when the
		// dispatch fails to build.
		CountDownLatch ready = new CountDownLatch(1);
		// The dispatch is built on the loop thread. The latch covers that
		// dispatch build and nothing else, so a failure here is delivered to
		// the caller instead of leaving it blocked forever.
		java.util.concurrent.atomic.AtomicReference<RuntimeException> startupFailure = new java.util.concurrent.atomic.AtomicReference<>();
		this.thread = new Thread(() -> {
			try {
				this.dispatch = new SteamDispatch(steam);
			} catch (RuntimeException e) {
				startupFailure.set(e);
				// The loop never starts without a dispatch, and this thread ends here.
				return;
			} finally {
				ready.countDown();
			}
			try {
				run();
			} finally {
				stopped.complete(null);
			}
		}, "galtalio-net");
		// A daemon thread does not keep the JVM alive on its own.
		thread.setDaemon(true);
		thread.start();
		try {
			ready.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while starting the Steam thread", e);
		}
		RuntimeException failure = startupFailure.get();
		if (failure != null) {
			throw failure;
		}
	}

	public SteamSockets sockets() {
		return sockets;
	}

	/** Installs the host-side hook consulted for each inbound peer connection. */
	public void setInboundHandler(InboundHandler handler) {
		this.inboundHandler = handler;
	}

	public int connectP2P(long remoteSteamId, int virtualPort) {
		return compute(() -> {
			int connection = sockets.connectP2P(remoteSteamId, virtualPort);
			// Added on the loop thread before the next pump, so the status callback never treats
			// this outbound connection as an inbound offer.
			owned.add(connection); // polled by hand from the first moment
			return connection;
		});
	}

	/** Listens on a virtual port. */
	public int createListenSocketP2P(int virtualPort) {
		return compute(() -> sockets.createListenSocketP2P(virtualPort));
	}

	/** Initializes access to the Steam relay network. */
	public void initRelayNetworkAccess() {
		compute(() -> {
			steam.initRelayNetworkAccess();
			return null;
		});
	}

	public SteamNative.RelayStatus relayStatus() {
		return compute(steam::relayStatus);
	}

	public boolean closeListenSocket(int listenSocket) {
		return compute(() -> sockets.closeListenSocket(listenSocket));
	}

	public int connectionState(int connection) {
		return compute(() -> sockets.connectionState(connection));
	}

	/** A connected pair of in-process connections, no network involved. */
	public int[] createSocketPair() {
		return compute(() -> {
			int[] pair = sockets.createSocketPair();
			// Both ends are owned, so neither reaches the inbound accept path.
			owned.add(pair[0]);
			owned.add(pair[1]);
			return pair;
		});
	}

	/** Bridges a Steam connection to a caller-owned local UDP socket (e.g. a voice chat). */
	public void attachDatagram(int connection, java.net.DatagramSocket socket,
								java.net.InetSocketAddress localTarget, String label) {
		compute(() -> {
			owned.add(connection);
			datagramBridges.put(connection,
					new DatagramBridge(connection, socket, localTarget, label));
			return null;
		});
	}

	/** Runs a closure on the loop thread and returns its result to the caller. */
	public <T> T compute(Supplier<T> action) {
		// A RuntimeException from the action reaches the caller through join, wrapped in a
		// CompletionException.
		CompletableFuture<T> result = new CompletableFuture<>();
		tasks.add(() -> {
			try {
				result.complete(action.get());
			} catch (RuntimeException e) {
				result.completeExceptionally(e);
			}
		});
		// Must not be called from the loop thread, or join() never returns. Once the loop has
		// stopped, a task it never ran fails here instead of waiting for ever.
		CompletableFuture.anyOf(result, stopped).join();
		if (!result.isDone()) {
			throw new IllegalStateException("the Steam thread has stopped");
		}
		return result.join();
	}

	/** Starts polling the connection and hands its messages to the handshake. */
	public void beginHandshake(int connection, Handshake handshake) {
		compute(() -> {
			owned.add(connection); // suppresses native callback work for it
			handshakes.put(connection, new HandshakeState(handshake));
			return null;
		});
	}

	/** Drops a stalled handshake's connection and forgets it. */
	public void abandonHandshake(int connection, String reason) {
		compute(() -> {
			handshakes.remove(connection);
			owned.remove(connection);
			sockets.closeConnection(connection, 0, reason, false);
			return null;
		});
	}

	/** Installs the host-side opener run for every inbound peer connection. */
	public void setInboundHandshake(Supplier<Handshake> factory) {
		this.inboundHandshake = factory;
	}

	/** Called with the session id when a client-side session is parked, on a thread of its own. */
	public void setSessionLostHandler(java.util.function.LongConsumer handler) {
		this.sessionLostHandler = handler;
	}

	/** Called once per join request, off the Steam thread. */
	public void setJoinRequestHandler(java.util.function.Consumer<SteamDispatch.JoinRequest> handler) {
		this.joinRequestHandler = handler;
	}

	/**
	 * Bytes this end has received on a parked session, or empty if the
	 * session is not parked.
	 */
	public java.util.OptionalLong parkedReceivedBytes(long sessionId, boolean hostSide) {
		return compute(() -> {
			Bridge parked = parkedSessions.get(new SessionKey(sessionId, hostSide));
			return parked == null
					? java.util.OptionalLong.empty()
					: java.util.OptionalLong.of(parked.receivedBytes());
		});
	}

	/** Starts ferrying a connection's bytes to the given local socket. */
	public void attach(int connection, Socket socket, String role) {
		compute(() -> {
			owned.add(connection);
			bridges.put(connection, new Bridge(connection, socket, role));
			return null;
		});
	}

	public int bridgeCount() {
		return bridges.size();
	}

	public String describeBridges() {
		if (bridges.isEmpty() && datagramBridges.isEmpty()) {
			return "no bridges attached";
		}
		StringBuilder text = new StringBuilder();
		bridges.values().forEach(b -> text.append("  ").append(b.describe()).append('\n'));
		datagramBridges.values().forEach(b -> text.append("  ").append(b.describe()).append('\n'));
		return text.toString().stripTrailing();
	}

	// --- The loop itself ---

	private void run() {
		while (running) {
			boolean worked = false;
			Runnable task;
			// Tasks run before the pump, so ownership and handshakes they register are in place
			// before any callback for the same tick.
			while ((task = tasks.poll()) != null) {
				task.run();
				worked = true;
			}
			dispatch.pump(this::onConnectionStatusChanged, this::onJoinRequested);
			worked |= expireParked();
			// Removing entries while iterating is allowed because ConcurrentHashMap iterators are
			// weakly consistent and throw no ConcurrentModificationException.
			for (Map.Entry<Integer, HandshakeState> e : handshakes.entrySet()) {
				worked |= serviceHandshake(e.getKey(), e.getValue());
			}
			// service may remove the bridge it is handling (detach or park), and the map tolerates
			// that mid-iteration.
			for (Bridge bridge : bridges.values()) {
				worked |= service(bridge);
			}
			for (DatagramBridge bd : datagramBridges.values()) {
				worked |= serviceDatagrams(bd);
			}
			if (!worked) {
				LockSupport.parkNanos(IDLE_PARK_NANOS);
			}
		}
	}

	private void onJoinRequested(SteamDispatch.JoinRequest request) {
		// Read once, so a concurrent setter cannot swap the handler between the check and the
		// call.
		java.util.function.Consumer<SteamDispatch.JoinRequest> handler = joinRequestHandler;
		if (handler != null) {
			// The handler runs on its own thread so it cannot block the Steam thread.
			Thread.ofPlatform().daemon().name("galtalio-invite").start(() -> handler.accept(request));
		}
	}

	/**
	 * Inbound peer connections: each is handed to the inbound handshake or
	 * the inbound handler, or refused.
	 */
	private void onConnectionStatusChanged(int connection) {
		// Owned connections are polled by hand and ignored here.
		if (owned.contains(connection) || bridges.containsKey(connection)) {
			return;
		}
		// Only connections in state 1 (connecting) are fresh offers; any other state is left
		// alone.
		if (sockets.connectionState(connection) != 1) { // connecting
			return; // only inbound offers get an answer
		}
		Supplier<Handshake> handshakeFactory = inboundHandshake;
		InboundHandler handler = inboundHandler;
		// With no hook installed every offer is refused.
		if (handshakeFactory == null && handler == null) {
			sockets.closeConnection(connection, 0, "not accepting connections", false);
			return;
		}
		if (sockets.acceptConnection(connection) != 1) { // OK
			sockets.closeConnection(connection, 0, "accept failed", false);
			return;
		}
		// When both hooks are set, the handshake wins and the handler is never asked.
		if (handshakeFactory != null) {
			owned.add(connection);
			handshakes.put(connection, new HandshakeState(handshakeFactory.get()));
			return;
		}
		try {
			java.net.Socket socket = handler.accept(connection);
			// A null socket from the handler means refuse.
			if (socket == null) {
				sockets.closeConnection(connection, 0, "refused", false);
				return;
			}
			owned.add(connection);
			// Unsigned text keeps large handles from printing as negative numbers.
			bridges.put(connection, new Bridge(connection, socket, "inbound-" + Integer.toUnsignedString(connection)));
		} catch (java.io.IOException e) {
			sockets.closeConnection(connection, 0, "no local target: " + e.getMessage(), false);
		}
	}

	/** Polls one handshake connection, dropping it once the connection has closed. */
	private boolean serviceHandshake(int connection, HandshakeState state) {
		int stateNow = sockets.connectionState(connection);
		// 4 closed by peer, 5 problem detected, 0 none
		if (stateNow == 4
				|| stateNow == 5
				|| stateNow == 0) {
			// Something buffered after the close still gets its chance.
			deliver(connection, state, sockets.receive(connection, MAX_RECEIVES_PER_TICK));
			handshakes.remove(connection);
			owned.remove(connection);
			if (DEBUG) {
				System.err.println("[galtalio] handshake " + Integer.toUnsignedString(connection)
						+ " dropped, state " + stateNow);
			}
			return true;
		}
		// Any state other than 3 means not yet connected. Returning false lets the loop idle while
		// it waits.
		if (stateNow != 3) { // connected
			return false; // outbound connects resolve asynchronously
		}
		Handshake.Control control = new ConnectionControl(connection);
		boolean worked = false;
		// onOpen runs exactly once, before the first message and the first onTick.
		if (!state.opened) {
			state.opened = true;
			state.handshake.onOpen(control);
			worked = true;
		}
		worked |= deliver(connection, state, sockets.receive(connection, MAX_RECEIVES_PER_TICK));
		// onTick is skipped when a message handler already bridged, resumed or closed the
		// connection.
		if (handshakes.containsKey(connection)) {
			// The handler may have bridged the connection or closed it.
			state.handshake.onTick(control);
		}
		return worked;
	}

	/**
	 * Feeds messages to the handler in order. Once it bridges the connection
	 * or closes it, the loop stops owning the handshake: whatever else Steam
	 * already queued for the connection hands over verbatim, because
	 * re-feeding it to the handler would replay an already-handled frame.
	 */
	private boolean deliver(int connection, HandshakeState state, List<byte[]> messages) {
		if (messages.isEmpty()) {
			return false;
		}
		Handshake.Control control = new ConnectionControl(connection);
		// Indexed so the untouched tail can be handed over. With 5 messages and a bridge made at i
		// = 1, messages 2 to 4 go to the new bridge.
		for (int i = 0; i < messages.size(); i++) {
			state.handshake.onMessage(messages.get(i), control);
			if (!handshakes.containsKey(connection)) {
				handOver(connection, messages.subList(i + 1, messages.size()));
				return true;
			}
		}
		return true;
	}

	/**
	 * If the handshake closed the connection instead of bridging it, neither map holds it and the
	 * remaining messages are dropped.
	 */
	private void handOver(int connection, List<byte[]> messages) {
		if (messages.isEmpty()) {
			return;
		}
		Bridge bridge = bridges.get(connection);
		if (bridge != null) {
			messages.forEach(bridge::offerInbound);
			return;
		}
		DatagramBridge datagram = datagramBridges.get(connection);
		if (datagram != null) {
			messages.forEach(datagram::offerInbound);
		}
	}

	/** The {@link Handshake} wrapper: every call inside already runs on this thread. */
	private final class ConnectionControl implements Handshake.Control {
		private final int connection;

		private ConnectionControl(int connection) {
			this.connection = connection;
		}

		@Override
		public void send(byte[] message) {
			sockets.send(connection, message, 0, message.length, 8); // reliable
		}

		@Override
		public long peerSteamId() {
			return sockets.peerSteamId(connection);
		}

		@Override
		public void bridgeTo(Socket local) {
			bridgeTo(local, Bridge.NO_SESSION, false);
		}

		@Override
		public void bridgeTo(Socket local, long sessionId, boolean hostSide) {
			// Removed from handshakes first, so deliver sees the change and routes the rest of
			// this batch to the new bridge. The connection stays in owned.
			handshakes.remove(connection);
			bridges.put(connection, new Bridge(
					connection, local, "tunnel-" + Integer.toUnsignedString(connection), sessionId, hostSide));
		}

		@Override
		public void bridgeDatagramsTo(java.net.DatagramSocket local, java.net.InetSocketAddress target) {
			handshakes.remove(connection);
			// No sid, no replay, a voice gap is noise, not a desync.
			datagramBridges.put(connection, new DatagramBridge(
					connection, local, target, "voice-" + Integer.toUnsignedString(connection)));
		}

		@Override
		public java.util.OptionalLong resume(long sessionId, long bytesReceivedByPeer, boolean hostSide) {
			SessionKey key = new SessionKey(sessionId, hostSide);
			Bridge parked = parkedSessions.get(key);
			if (parked == null || !parked.canReplayFrom(bytesReceivedByPeer)) {
				// No honest resume is possible, the caller starts clean rather
				// than replay bytes it cannot prove the peer is missing.
				if (DEBUG) {
					System.err.println("[galtalio] resume refused: session=" + sessionId
							+ " host=" + hostSide
							+ (parked == null ? " (not parked)"
							: " peerSays=" + bytesReceivedByPeer + " weSent=" + parked.sentBytes()));
				}
				return java.util.OptionalLong.empty();
			}
			if (DEBUG) {
				System.err.println("[galtalio] resume: session=" + sessionId + " host=" + hostSide
						+ " replay from " + bytesReceivedByPeer + " of " + parked.sentBytes()
						+ ", we received " + parked.receivedBytes());
			}
			// Both parked entries go before the bridge moves to the new connection, so
			// expireParked can no longer close it.
			parkedSessions.remove(key);
			parkedSince.remove(key);
			handshakes.remove(connection);
			parked.resumeOn(connection, bytesReceivedByPeer);
			bridges.put(connection, parked);
			// This end's received count goes back to the caller, for the peer to replay from.
			return java.util.OptionalLong.of(parked.receivedBytes());
		}

		@Override
		public void close(String reason) {
			// Dropping the handshake makes deliver stop feeding messages for this connection.
			handshakes.remove(connection);
			owned.remove(connection);
			sockets.flush(connection); // queued messages go out before the close
			sockets.closeConnection(connection, 0, reason, true);
		}
	}

	/** Pumps one connection and its socket both ways. */
	private boolean service(Bridge bridge) {
		int connection = bridge.connection();

		// Connection dead from Steam's side (4 closed by peer, 5 problem detected, 0 none).
		int stateNow = sockets.connectionState(connection);
		if (stateNow == 4
				|| stateNow == 5
				|| stateNow == 0) {
			// Drained before parking or detaching, so nothing already queued by Steam is lost.
			drainInbound(bridge); // flush-on-close: the peer's last bytes survive
			if (bridge.resumable()) {
				park(bridge, "connection lost, state " + stateNow);
			} else {
				bridge.finishInbound();
				detach(bridge, "peer closed, state " + stateNow);
			}
			return true;
		}

		boolean worked = false;
		// Replay is queued ahead of new chunks so the peer receives bytes in their original order.
		if (bridge.hasPendingReplay()) {
			bridge.queueReplay(); // oldest first, the peer counts bytes in order
			worked = true;
		}
		for (int i = 0; i < MAX_SENDS_PER_TICK; i++) {
			Bridge.Outgoing chunk = bridge.nextToSend();
			if (chunk == null) {
				break;
			}
			byte[] data = chunk.data();
			int result = sockets.send(connection, data, 0, data.length, 8); // reliable
			if (result != 1) { // not OK
				// Not accepted, put it back and try next tick. Reordering
				// here would corrupt the byte stream silently.
				bridge.holdBack(chunk);
				break;
			}
			// The watermark covers only what got handed to Steam, for a
			// replayed chunk the queue already counted it, counting again
			// would put every count past the byte the peer asked from.
			if (!chunk.recorded()) {
				bridge.recordSent(data);
			}
			worked = true;
		}

		worked |= drainInbound(bridge);

		// flush-then-close: once our socket side finished and everything is
		// sent, flush before the connection is closed.
		if (bridge.socketFinished() && bridge.outboundEmpty()) {
			sockets.flush(connection);
			sockets.closeConnection(connection, 0, "local socket closed", true);
			bridge.finishInbound();
			detach(bridge, "local socket closed");
			worked = true;
		}
		return worked;
	}

	/** UDP is datagram for datagram, no buffers, a late packet is a useless packet. */
	private boolean serviceDatagrams(DatagramBridge bridge) {
		int connection = bridge.connection;
		int stateNow = sockets.connectionState(connection);
		// 4 closed by peer, 5 problem detected, 0 none
		if (stateNow == 4
				|| stateNow == 5
				|| stateNow == 0) {
			// Datagram bridges are never parked: a dead connection ends the bridge at once.
			datagramBridges.remove(connection);
			owned.remove(connection);
			bridge.close();
			if (DEBUG) {
				System.err.println("[galtalio] voice tunnel closed, state " + stateNow);
			}
			return true;
		}

		boolean worked = false;
		for (int i = 0; i < MAX_SENDS_PER_TICK; i++) {
			byte[] packet = bridge.pollOutbound();
			if (packet == null) {
				break;
			}
			// The send result is ignored; an unsent voice packet is not retried.
			sockets.send(connection, packet, 0, packet.length, 0); // unreliable
			worked = true;
		}
		int budget = Math.min(bridge.inboundCapacity(), MAX_RECEIVES_PER_TICK);
		for (byte[] packet : sockets.receive(connection, budget)) {
			bridge.offerInbound(packet);
			worked = true;
		}
		return worked;
	}

	private boolean drainInbound(Bridge bridge) {
		// Receive only what the pipe can absorb, the rest stays in Steam's
		// queue and Steam's window does the backpressure.
		int budget = Math.min(bridge.inboundCapacity(), MAX_RECEIVES_PER_TICK);
		boolean worked = false;
		for (byte[] message : sockets.receive(bridge.connection(), budget)) {
			bridge.offerInbound(message);
			worked = true;
		}
		return worked;
	}

	/** The connection died but the sid promised to come back: hold everything. */
	private void park(Bridge bridge, String reason) {
		// The dead connection handle is forgotten; only the session key finds this bridge again.
		bridges.remove(bridge.connection());
		owned.remove(bridge.connection());
		SessionKey key = new SessionKey(bridge.sessionId, bridge.hostSide);
		parkedSessions.put(key, bridge);
		parkedSince.put(key, System.currentTimeMillis());
		if (DEBUG) {
			System.err.println("[galtalio] park session " + bridge.sessionId + ": " + reason);
		}
		java.util.function.LongConsumer handler = sessionLostHandler;
		if (handler != null && !bridge.hostSide) {
			// Only the client side is told, on a thread of its own.
			Thread.ofPlatform().daemon().name("galtalio-resume-" + bridge.sessionId).start(() -> handler.accept(bridge.sessionId));
		}
	}

	/** Closes parked sessions that were not resumed within the resume window. */
	private boolean expireParked() {
		// For example, at now = 100000 the deadline is 80000, so a session parked at 79000 expires
		// and one parked at 85000 waits.
		long deadline = System.currentTimeMillis() - RESUME_WINDOW_MILLIS;
		boolean worked = false;
		// Iterates a snapshot, because entries are removed inside the loop.
		for (Map.Entry<SessionKey, Long> entry : Map.copyOf(parkedSince).entrySet()) {
			if (entry.getValue() > deadline) {
				continue;
			}
			Bridge stale = parkedSessions.remove(entry.getKey());
			parkedSince.remove(entry.getKey());
			if (stale != null) {
				if (DEBUG) {
					System.err.println("[galtalio] session " + entry.getKey().sessionId() + " never resumed");
				}
				stale.finishInbound();
				stale.close();
			}
			worked = true;
		}
		return worked;
	}

	private void detach(Bridge bridge, String reason) {
		int connection = bridge.connection();
		bridges.remove(connection);
		owned.remove(connection);
		if (DEBUG) {
			System.err.println("[galtalio] detach " + Integer.toUnsignedString(connection) + ": " + reason);
		}

		// The delayed close runs on its own virtual thread, so the 200 ms sleep never stalls the
		// loop. The bridge is already out of the maps and will not be serviced again.
		Thread.ofVirtual().name("bridge-close-" + bridge.connection()).start(() -> {
			// Give the bridge a moment before its local socket is closed.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			bridge.close();
		});
	}

	@Override
	public void close() {
		// The loop exits after finishing its current tick. join waits up to 2 seconds and then
		// continues anyway.
		running = false;
		try {
			thread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Runs on the caller's thread, after the loop has stopped or the wait ran out.
		bridges.values().forEach(Bridge::close);
		bridges.clear();
	}
}
