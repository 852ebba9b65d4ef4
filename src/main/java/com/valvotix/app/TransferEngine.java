/*
 * Sends a set of user-chosen files to one recipient over an ordered WebRTC data channel, using a
 * WebSocket signaling service to exchange connection messages signed with a shared secret. start
 * initializes WebRTC and joins the room, the server's peer-ready message triggers an offer, and
 * once the channel opens the file list is offered. The recipient's accept or resume message picks
 * the files and a checkpoint. pump then streams binary chunks under a window that ack messages
 * advance, and each file ends with a SHA-256 hash that the recipient confirms; the last
 * confirmation carries a signed receipt. Socket and WebRTC callbacks re-post onto one worker
 * thread, so the engine state is changed there, apart from the closed flag that close sets. Before
 * acceptance the channel serves byte-range previews instead; failures go through fail, and a
 * dropped connection after acceptance leads to a reconnect and resume.
 */
package com.valvotix.app;

import android.content.Context;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class TransferEngine {
    /**
     * Every callback is invoked from the engine's single worker thread, because each path that
     * reaches the listener runs inside a worker task.
     */
    public interface Listener {
        /**
         * transferredBytes is completed files plus the acknowledged part of the active file;
         * totalBytes is the whole offer before acceptance and the selected files' total after it.
         */
        void onState(TransferSnapshot.Phase phase, String title, String detail, String shareLink, long transferredBytes, long totalBytes);
        /**
         * Called when the server's joined reply carries a new ticket, which replaces the one used
         * by later joins.
         */
        default void onResumeTicket(String ticket, long expiresAt) {}
        /**
         * Reported at most once per engine: both the success path and fail run only while terminal
         * is false and then set it. cancel sets terminal without calling this.
         */
        void onTerminal(boolean success, String detail);
    }

    private static final long MIB = 1024L * 1024L;
    /**
     * Guards the process-wide flag below so that PeerConnectionFactory.initialize runs once even
     * when several engines start at the same time.
     */
    private static final Object WEBRTC_LOCK = new Object();
    private static boolean webRtcInitialized;
    private final Context context;
    private final List<SelectedFile> files;
    private List<SelectedFile> transferFiles = Collections.emptyList();
    private final long totalBytes;
    private long transferTotalBytes;
    private final JSONObject config;
    private final RoomApi.Room room;
    private final byte[] secret;
    private final String shareLink;
    private final Listener listener;
    /**
     * One thread runs all engine work in submission order, so fields below need no locking. The
     * daemon flag keeps it from holding the process open.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "valvotix-transfer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set by close() on the caller's thread and read by every callback, so a late event after
     * close is dropped.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * ICE candidates that arrive before the remote answer is applied; they are added once
     * setRemoteDescription succeeds.
     */
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();
    /**
     * A random 16-byte identifier, base64url-encoded, that is sent in every join for this engine.
     */
    private final String peerId = CryptoUtil.base64Url(CryptoUtil.randomBytes(16));

    private WebSocket socket;
    private PeerConnectionFactory peerFactory;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private InputStream input;
    private boolean remoteDescriptionSet;
    private boolean terminal;
    /**
     * Makes sure file-complete and its hash go out only once per file, even though pump runs again
     * after every ack.
     */
    private boolean finalHashSent;
    private MessageDigest digest;
    /**
     * Bytes of the active file read and queued on the channel. Both counters here are reset by
     * openActiveFile.
     */
    private long sentBytes;
    /**
     * Bytes of the active file that the recipient has confirmed. This value never exceeds
     * sentBytes.
     */
    private long acknowledgedBytes;
    /**
     * Sum of the sizes of the selected files before activeFile. Progress is this plus
     * acknowledgedBytes.
     */
    private long completedBytes;
    private JSONObject receiverKey;
    private long startedAt;

    /**
     * Switches the channel from preview mode to transfer mode. pump works only when it is true,
     * pumpPreview only when it is false, and emit reports the selected total once it is set.
     */
    private boolean accepted;

    private int reconnectAttempts;
    /**
     * Keeps a second error or disconnect callback from stacking another reconnect while one is
     * already pending.
     */
    private boolean reconnectScheduled;
    private int activeFile;
    /**
     * Time and cumulative byte count at the previous ack, used to compute the next rate sample.
     */
    private long lastRateAt;
    private long lastRateBytes;
    /**
     * Both rates are in bytes per second and smoothed as 70% old value plus 30% new sample.
     */
    private double acknowledgedRate;
    private double receiverRate;
    /**
     * These three defaults hold until updateTuning has a rate to work from.
     */
    private int chunkSize = 128 * 1024;
    private long maxUnacknowledged = 16L * MIB;
    private long maxBuffered = 16L * MIB;
    /**
     * Set by the recipient's flow message. It stops pump's loop and is cleared for each new peer
     * and on resume.
     */
    private boolean remotePaused;
    /**
     * Bumped for each new peer connection and each reset, so a scheduled setup timeout from an
     * older connection sees a mismatch and does nothing.
     */
    private int peerGeneration;
    private boolean peerConnected;
    private int localCandidateCount;
    private int remoteCandidateCount;
    /**
     * Text of the most recent ICE candidate error, appended to connection-failure messages.
     */
    private String lastIceError = "";

    /**
     * No-op base class so that each call site overrides only the callbacks it needs.
     */
    private static class SimpleSdpObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }

    /**
     * A pending byte range of one offered file. end is inclusive, and offset advances as chunks
     * are queued.
     */
    private static final class PreviewRequest {
        final String requestId;
        final int fileIndex;
        long offset;
        final long end;
        PreviewRequest(String requestId, int fileIndex, long offset, long end) {
            this.requestId = requestId;
            this.fileIndex = fileIndex;
            this.offset = offset;
            this.end = end;
        }
    }

    private final ArrayDeque<PreviewRequest> previewQueue = new ArrayDeque<>();
    /**
     * Ids cancelled either before they were served or while they were being served. They are
     * checked at both points in pumpPreview.
     */
    private final Set<String> cancelledPreviewRequests = new HashSet<>();
    /**
     * One slot per selected file, holding the hex SHA-256 that was sent. A slot is null until it
     * is known, and receipt checking compares against these values.
     */
    private final List<String> sentHashes = new ArrayList<>();
    /**
     * Original offer indexes of the selected files, in the recipient's order, compared with the
     * receipt's selectedIndexes.
     */
    private final List<Integer> transferIndexes = new ArrayList<>();
    private PreviewRequest activePreviewRequest;
    private InputStream previewInput;

    /**
     * Starts as the room's sender ticket and is replaced whenever the server issues a resume
     * ticket.
     */
    private String activeTicket;

    public TransferEngine(Context context, List<SelectedFile> files, long totalBytes, JSONObject config, RoomApi.Room room, byte[] secret, String shareLink, Listener listener) {
        // Holds the application context so the engine keeps no reference to a shorter-lived one.
        this.context = context.getApplicationContext();
        this.files = files;
        this.totalBytes = totalBytes;
        this.config = config;
        this.room = room;
        this.secret = secret;
        this.shareLink = shareLink;
        this.listener = listener;
        this.activeTicket = room.senderTicket();
    }

    /**
     * Initialization and the first connection run on the worker. Any exception ends the session
     * through fail.
     */
    public void start() { worker.execute(() -> { try { initializeWebRtc(); connectSignaling(); } catch (Exception error) { fail(error); } }); }
    public void cancel() {
        worker.execute(() -> {
            // terminal is set before anything else, so emit and fail ignore everything that
            // follows and onTerminal is not called.
            terminal = true;
            // The cancel notice to the peer is best effort: it is dropped when the channel is not
            // open.
            try { sendControl(new JSONObject().put("type", "cancel")); } catch (Exception ignored) {}
            closeInternal();
        });
    }
    /**
     * Idempotent. The worker shuts down only after closeInternal has run, so callbacks that arrive
     * before the connections are closed are still accepted, and then ignored.
     */
    public void close() {
        // Only the first caller gets past the compare-and-set; later calls return at once.
        if (!closed.compareAndSet(false, true)) return;
        worker.execute(() -> { closeInternal(); worker.shutdown(); });
    }

    /**
     * Library initialization happens once per process under the lock. Each engine then builds its
     * own factory, which closeInternal disposes.
     */
    private void initializeWebRtc() throws Exception {
        synchronized (WEBRTC_LOCK) {
            if (!webRtcInitialized) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions());
                webRtcInitialized = true;
            }
        }
        peerFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        if (peerFactory == null) throw new IllegalStateException("WebRTC could not initialize on this device.");
    }

    private void connectSignaling() throws Exception {
        // A reconnect that is scheduled after close or after a terminal state stops here.
        if (closed.get() || terminal) return;
        // A reconnectAttempts count of zero marks the first connection, so only later attempts say
        // they are reconnecting.
        emit(TransferSnapshot.Phase.WAITING, "Private link ready", reconnectAttempts == 0 ? "Waiting for the recipient to open the link." : "Reconnecting to the signaling service…", completedBytes + acknowledgedBytes);
        String websocketBase = RoomApi.baseUrl().replaceFirst("^https", "wss").replaceFirst("^http", "ws");
        socket = new WebSocketFactory()
            .setConnectionTimeout(15_000)
            .createSocket(websocketBase + "/signal")
            .addHeader("Origin", RoomApi.baseUrl())
            .setPingInterval(30_000)
            .addListener(new WebSocketAdapter() {
                // Library callbacks run on socket threads and are re-posted to the worker,
                // carrying the socket so that stale ones can be recognized.
                @Override public void onConnected(WebSocket websocket, Map<String, List<String>> headers) { worker.execute(() -> onSocketConnected(websocket)); }
                @Override public void onTextMessage(WebSocket websocket, String text) { worker.execute(() -> handleSocketMessage(text)); }
                @Override public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                    worker.execute(() -> onSocketDisconnected(websocket));
                }
                // Errors from a socket that has already been replaced are ignored. For the current
                // socket, a reconnect is scheduled.
                @Override public void onError(WebSocket websocket, WebSocketException cause) {
                    worker.execute(() -> { if (websocket == socket) scheduleReconnect(); });
                }
            });
        // Returns at once; the outcome arrives through onConnected, onError or onDisconnected.
        socket.connectAsynchronously();
    }

    private void onSocketConnected(WebSocket current) {
        // Ignores events from a socket that a reconnect has already replaced.
        if (current != socket || closed.get() || terminal) return;
        // A successful connection resets the backoff, so the next failure waits only 1 second.
        reconnectAttempts = 0;
        reconnectScheduled = false;
        try {
            // The join uses activeTicket, so after a resume ticket has been issued a reconnect
            // presents that ticket instead of the original.
            JSONObject join = new JSONObject()
                .put("type", "join")
                .put("roomId", room.roomId())
                .put("peerId", peerId)
                .put("role", "send")
                .put("ticket", activeTicket);
            current.sendText(join.toString());
        } catch (Exception error) { fail(error); }
    }

    private void onSocketDisconnected(WebSocket current) {
        // Only the current socket's loss matters. The peer connection is torn down because its
        // signaling path is gone.
        if (current != socket || closed.get() || terminal) return;
        resetPeer();
        scheduleReconnect();
    }

    private void scheduleReconnect() {
        if (closed.get() || terminal || reconnectScheduled) return;
        reconnectScheduled = true;
        reconnectAttempts++;
        // The delay grows linearly with attempts and is capped: attempt 1 waits 1 s, attempt 3
        // waits 3 s, and attempt 12 waits 10 s.
        long delay = Math.min(10, reconnectAttempts);
        worker.schedule(() -> {
            // The flag is cleared before connecting, so a failure in the new attempt can schedule
            // the next one.
            reconnectScheduled = false;
            try { connectSignaling(); } catch (Exception error) { fail(error); }
        }, delay, TimeUnit.SECONDS);
    }

    private void handleSocketMessage(String text) {
        if (closed.get() || terminal) return;
        try {
            JSONObject message = new JSONObject(text);
            switch (message.optString("type")) {
                case "joined" -> {
                    // An empty or missing resumeTicket leaves the current ticket in place. The
                    // expiry falls back to the room's own.
                    String resumeTicket = message.optString("resumeTicket");
                    if (!resumeTicket.isBlank()) {
                        activeTicket = resumeTicket;
                        listener.onResumeTicket(resumeTicket, message.optLong("resumeExpiresAt", room.expiresAt()));
                    }
                    emit(accepted ? TransferSnapshot.Phase.SENDING : TransferSnapshot.Phase.WAITING, accepted ? "Reconnecting transfer" : "Private link ready", accepted ? "Waiting for the recipient checkpoint…" : "Waiting for the recipient to open the link.", completedBytes + acknowledgedBytes);
                }
                case "signal" -> handleSignedSignal(message);
                // Builds the peer connection and sends an offer; createOffer ignores repeats until
                // resetPeer clears offerCreated.
                case "peer-ready" -> createOffer();
                // The peer is reset so that a returning recipient gets a fresh connection, and the
                // message depends on whether files were already accepted.
                case "peer-left" -> { resetPeer(); emit(accepted ? TransferSnapshot.Phase.SENDING : TransferSnapshot.Phase.WAITING, accepted ? "Reconnecting transfer" : "Private link ready", accepted ? "Waiting for the recipient checkpoint…" : "Waiting for the recipient to reconnect.", completedBytes + acknowledgedBytes); }
                case "error" -> fail(message.optString("message", "The signaling service rejected the connection."));
                default -> {}
            }
        } catch (Exception error) { fail(error); }
    }

    private void handleSignedSignal(JSONObject message) throws Exception {
        String body = message.getString("body");
        String signature = message.getString("signature");
        // The signature over the raw body text is checked before the body is parsed. A mismatch
        // throws and ends the session through handleSocketMessage's catch.
        if (!CryptoUtil.verify(secret, body, signature)) throw new SecurityException("The connection message could not be authenticated.");
        JSONObject signal = new JSONObject(body);
        String kind = signal.optString("kind");
        if ("description".equals(kind)) {
            JSONObject value = signal.getJSONObject("description");
            // Only answers are applied, since this side always makes the offer. An answer that
            // arrives after a reset, with no connection, is dropped.
            if (!"answer".equals(value.getString("type")) || peerConnection == null) return;
            peerConnection.setRemoteDescription(new SimpleSdpObserver() {
                @Override public void onSetSuccess() {
                    // The flag and the queued candidates are handled on the worker, which keeps
                    // them ordered with incoming ICE messages.
                    worker.execute(() -> {
                        remoteDescriptionSet = true;
                        for (IceCandidate candidate : pendingCandidates) peerConnection.addIceCandidate(candidate);
                        pendingCandidates.clear();
                    });
                }
                @Override public void onSetFailure(String error) { worker.execute(() -> fail(error)); }
            }, new SessionDescription(SessionDescription.Type.fromCanonicalForm(value.getString("type")), value.getString("sdp")));
        } else if ("ice".equals(kind) && signal.has("candidate")) {
            JSONObject value = signal.getJSONObject("candidate");
            // A JSON null sdpMid becomes a Java null, and a missing sdpMLineIndex defaults to 0.
            IceCandidate candidate = new IceCandidate(value.isNull("sdpMid") ? null : value.optString("sdpMid", null), value.optInt("sdpMLineIndex", 0), value.getString("candidate"));
            remoteCandidateCount++;
            // Candidates are queued until the answer is applied, because they cannot be added
            // before a remote description exists.
            if (remoteDescriptionSet && peerConnection != null) peerConnection.addIceCandidate(candidate);
            else pendingCandidates.add(candidate);
        }
    }


    /**
     * Allows one offer per peer connection; resetPeer clears it for the next one.
     */
    private boolean offerCreated;

    private void createOffer() throws Exception {
        if (offerCreated || closed.get() || terminal) return;
        offerCreated = true;
        createPeerConnection();
        DataChannel.Init init = new DataChannel.Init();
        // An ordered channel delivers chunks in the order they were hashed and counted, and keeps
        // each preview header next to its binary chunk.
        init.ordered = true;
        dataChannel = peerConnection.createDataChannel("file", init);
        observeDataChannel(dataChannel);
        // Offers go out only for a new connection, and at that point nothing has been confirmed,
        // so progress is reported as 0.
        emit(TransferSnapshot.Phase.CONNECTING, "Recipient found", "Securing a direct connection…", 0);
        // Create, then set locally, then send: each callback hops back to the worker, and the
        // description is sent only once it is applied locally.
        peerConnection.createOffer(new SimpleSdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {
                worker.execute(() -> peerConnection.setLocalDescription(new SimpleSdpObserver() {
                    @Override public void onSetSuccess() { worker.execute(() -> sendDescription(description)); }
                    @Override public void onSetFailure(String error) { worker.execute(() -> fail(error)); }
                }, description));
            }
            @Override public void onCreateFailure(String error) { worker.execute(() -> fail(error)); }
        }, new MediaConstraints());
    }

    private void createPeerConnection() throws Exception {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        // Each configured entry may give urls as an array or as a single string. An entry with no
        // usable URL is skipped, and username and credential are added only when not blank.
        JSONArray rtcServers = config.optJSONArray("iceServers");
        if (rtcServers != null) {
            for (int index = 0; index < rtcServers.length(); index++) {
                JSONObject entry = rtcServers.getJSONObject(index);
                List<String> urls = new ArrayList<>();
                Object list = entry.opt("urls");
                if (list instanceof JSONArray) { JSONArray array = (JSONArray) list; for (int item = 0; item < array.length(); item++) urls.add(array.getString(item)); }
                else if (list instanceof String && !((String) list).isBlank()) urls.add((String) list);
                if (urls.isEmpty()) continue;
                PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urls);
                if (!entry.optString("username").isBlank()) builder.setUsername(entry.optString("username"));
                if (!entry.optString("credential").isBlank()) builder.setPassword(entry.optString("credential"));
                servers.add(builder.createIceServer());
            }
        }
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(servers);
        // Unified Plan is requested explicitly rather than relying on the library default.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peerConnection = peerFactory.createPeerConnection(rtcConfig, new PeerObserver());
        if (peerConnection == null) throw new IllegalStateException("A WebRTC peer connection could not be created.");
        // Captures this connection's generation for the timeout below.
        final int generation = ++peerGeneration;
        worker.schedule(() -> {
            // After 45 s, if the same connection still has not reached CONNECTED, the session
            // fails with a route diagnosis.
            if (generation == peerGeneration && !peerConnected && !terminal && !closed.get()) {
                fail(directConnectionFailure("Direct peer-to-peer setup timed out."));
            }
        }, 45, TimeUnit.SECONDS);
    }

    private void sendDescription(SessionDescription description) {
        try {
            JSONObject value = new JSONObject().put("type", description.type.canonicalForm()).put("sdp", description.description);
            sendSignal(new JSONObject().put("kind", "description").put("description", value));
        } catch (Exception error) { fail(error); }
    }

    private void sendCandidate(IceCandidate candidate) {
        try {
            localCandidateCount++;
            // A null sdpMid is sent as JSON null, which is the form handleSignedSignal reads back
            // as null.
            JSONObject value = new JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid == null ? JSONObject.NULL : candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex);
            sendSignal(new JSONObject().put("kind", "ice").put("candidate", value));
        } catch (Exception error) { fail(error); }
    }

    private void sendSignal(JSONObject value) throws Exception {
        WebSocket current = socket;
        // Messages are dropped silently while the socket is down. The reconnect path renegotiates
        // from scratch.
        if (current == null || !current.isOpen()) return;
        String body = value.toString();
        // The exact body string is signed and sent alongside, so the receiver verifies the same
        // text it parses.
        String signature = CryptoUtil.sign(secret, body);
        current.sendText(new JSONObject().put("type", "signal").put("body", body).put("signature", signature).toString());
    }

    private void observeDataChannel(DataChannel channel) {
        channel.registerObserver(new DataChannel.Observer() {
            // Both pumps run when the buffer drains. Each returns at once in the wrong mode, so
            // only one does any work.
            @Override public void onBufferedAmountChange(long previousAmount) { worker.execute(() -> { pump(); pumpPreview(); }); }
            @Override public void onStateChange() {
                worker.execute(() -> {
                    // An open channel starts the file offer. A channel that closes after
                    // acceptance restarts the connection for a resume.
                    if (channel.state() == DataChannel.State.OPEN) offerFiles();
                    else if (channel.state() == DataChannel.State.CLOSED && accepted && !terminal && !closed.get()) restartTransferConnection();
                });
            }
            @Override public void onMessage(DataChannel.Buffer buffer) {
                // Copies the payload into a new array on the callback thread, so the worker gets
                // its own bytes.
                ByteBuffer source = buffer.data.slice();
                byte[] bytes = new byte[source.remaining()];
                source.get(bytes);
                // Only text frames carry messages to the sender; binary frames are ignored.
                if (!buffer.binary) worker.execute(() -> handleControl(new String(bytes, StandardCharsets.UTF_8)));
            }
        });
    }

    private void offerFiles() {
        try {
            JSONArray offered = new JSONArray();
            for (SelectedFile file : files) offered.put(file.toJson());
            // totalSize covers every offered file, and archive is true when more than one file is
            // offered.
            sendControl(new JSONObject().put("type", "batch-offer").put("files", offered).put("totalSize", totalBytes).put("archive", files.size() > 1));
            emit(TransferSnapshot.Phase.CONNECTING, "Directly connected", "Waiting for the recipient to choose a save location.", 0);
        } catch (Exception error) { fail(error); }
    }

    private void handleControl(String text) {
        // Messages are ignored once the session has ended or the engine has been closed.
        if (terminal || closed.get()) return;
        try {
            JSONObject message = new JSONObject(text);
            switch (message.optString("type")) {
                case "accept" -> beginSending(message);
                case "resume" -> resumeSending(message);
                case "ack" -> acknowledge(message);
                case "performance" -> {
                    // Non-finite or non-positive reports are ignored. For example, a stored 10
                    // MiB/s and a report of 20 MiB/s smooth to 13 MiB/s.
                    double value = message.optDouble("receiverRate", 0);
                    if (Double.isFinite(value) && value > 0) {
                        receiverRate = receiverRate > 0 ? receiverRate * 0.7 + value * 0.3 : value;
                        updateTuning();
                    }
                }
                // Clearing the pause restarts sending at once, without waiting for the next ack or
                // buffer event.
                case "flow" -> { remotePaused = message.optBoolean("paused", false); if (!remotePaused) pump(); }
                case "verified" -> verified(message);
                case "preview-request" -> queuePreview(message);
                case "preview-cancel" -> cancelPreview(message.optString("requestId"));
                // Closes the preview stream and queue, then confirms to the recipient.
                case "preview-close" -> { closePreview(); sendControl(new JSONObject().put("type", "preview-closed")); }
                case "cancel" -> fail("The recipient cancelled the transfer.");
                default -> {}
            }
        } catch (Exception error) { fail(error); }
    }

    private void beginSending(JSONObject message) throws Exception {
        // A repeated accept is ignored. A later resume message is handled by resumeSending
        // instead.
        if (accepted) return;
        JSONArray requested = message.optJSONArray("indexes");
        List<SelectedFile> selected = new ArrayList<>();
        Set<Integer> unique = new HashSet<>();
        // With no indexes, every file is sent in offer order. With three offered files, [2,0] is
        // accepted, while [] or [1,1] is rejected as invalid.
        if (requested == null) {
            selected.addAll(files);
            for (int index = 0; index < files.size(); index++) unique.add(index);
        } else {
            if (requested.length() == 0 || requested.length() > files.size()) throw new IllegalArgumentException("The recipient sent an invalid file selection.");
            for (int item = 0; item < requested.length(); item++) {
                int index = requested.getInt(item);
                if (index < 0 || index >= files.size() || !unique.add(index)) throw new IllegalArgumentException("The recipient sent an invalid file selection.");
                selected.add(files.get(index));
            }
        }
        transferFiles = List.copyOf(selected);
        transferIndexes.clear();
        // The list is rebuilt from the same source, so it matches transferFiles position for
        // position.
        if (requested == null) for (int index = 0; index < files.size(); index++) transferIndexes.add(index);
        else for (int item = 0; item < requested.length(); item++) transferIndexes.add(requested.getInt(item));
        // The recipient's public key is kept so that the final receipt can be checked against it.
        receiverKey = message.getJSONObject("receiverKey");
        resetSentHashes();
        transferTotalBytes = 0;
        // addExact throws on overflow instead of wrapping, and the caller's catch turns that into
        // fail.
        for (SelectedFile file : transferFiles) transferTotalBytes = Math.addExact(transferTotalBytes, file.size);
        // Previews stop once the transfer is accepted, and pumpPreview also refuses to run when
        // accepted is true.
        closePreview();
        accepted = true;
        startedAt = System.currentTimeMillis();
        activeFile = 0;
        completedBytes = 0;
        // Opening the first file may throw, which fails the session before any progress is
        // reported.
        openActiveFile(0);
        emitProgress();
        pump();
    }

    /**
     * Reopens the active file and rebuilds its hash from the start. Skipped bytes go into the
     * digest, so the final hash covers the whole file; a 3 MiB offset is three 1 MiB reads.
     */
    private void openActiveFile(long offset) throws Exception {
        closeInput();
        SelectedFile file = transferFiles.get(activeFile);
        input = context.getContentResolver().openInputStream(file.uri);
        if (input == null) throw new IllegalStateException("Android could not reopen " + file.name + ".");
        digest = MessageDigest.getInstance("SHA-256");
        long toSkip = offset;
        byte[] skipBuffer = new byte[1024 * 1024];
        while (toSkip > 0) {
            int read = input.read(skipBuffer, 0, (int) Math.min(skipBuffer.length, toSkip));
            // The stream ends before the checkpoint, which means the file is now shorter than the
            // recipient has already received.
            if (read < 0) throw new IllegalStateException(file.name + " changed before the resume checkpoint.");
            // A zero-byte read is retried rather than counted.
            if (read == 0) continue;
            digest.update(skipBuffer, 0, read);
            toSkip -= read;
        }
        // Both counters start at the checkpoint, so the window restarts empty.
        sentBytes = offset;
        acknowledgedBytes = offset;
        // Cleared so the hash for the newly opened file can be sent.
        finalHashSent = false;
    }

    /**
     * Unlike accept, a resume must list indexes. Its index field is a position within that list:
     * indexes [4,1] with index 1 and received 500 resume offered file 1 at byte 500.
     */
    private void resumeSending(JSONObject message) throws Exception {
        JSONArray requested = message.optJSONArray("indexes");
        if (requested == null || requested.length() == 0 || requested.length() > files.size()) throw new IllegalArgumentException("The recipient sent an invalid resume selection.");
        List<SelectedFile> selected = new ArrayList<>();
        Set<Integer> unique = new HashSet<>();
        for (int item = 0; item < requested.length(); item++) {
            int index = requested.getInt(item);
            if (index < 0 || index >= files.size() || !unique.add(index)) throw new IllegalArgumentException("The recipient sent an invalid resume selection.");
            selected.add(files.get(index));
        }
        int resumeFile = message.optInt("index", -1);
        long resumeOffset = message.optLong("received", -1);
        // received may equal the file size, which resumes a fully delivered file straight to its
        // final hash.
        if (resumeFile < 0 || resumeFile >= selected.size() || resumeOffset < 0 || resumeOffset > selected.get(resumeFile).size) throw new IllegalArgumentException("The recipient sent an invalid resume checkpoint.");
        transferFiles = List.copyOf(selected);
        transferIndexes.clear();
        for (int item = 0; item < requested.length(); item++) transferIndexes.add(requested.getInt(item));
        receiverKey = message.getJSONObject("receiverKey");
        resetSentHashes();
        transferTotalBytes = 0;
        for (SelectedFile file : transferFiles) transferTotalBytes = Math.addExact(transferTotalBytes, file.size);
        accepted = true;
        // The resuming peer has asked for no pause, even if a pause from the connection it
        // replaces was handled after resetPeer.
        remotePaused = false;
        // Only the first start time is kept, so the reported speed averages over the whole
        // transfer, reconnect gaps included.
        if (startedAt == 0) startedAt = System.currentTimeMillis();
        activeFile = resumeFile;
        completedBytes = 0;
        // Files before the checkpoint count as done. Their hashes are recomputed by reading each
        // file fully, because the receipt check needs every slot filled.
        for (int index = 0; index < resumeFile; index++) {
            completedBytes += transferFiles.get(index).size;
            sentHashes.set(index, hashFile(transferFiles.get(index)));
        }
        openActiveFile(resumeOffset);
        emitProgress();
        pump();
    }

    private void acknowledge(JSONObject message) {
        // Acks for any other file are stale and ignored.
        if (message.optInt("index", -1) != activeFile) return;
        long received = message.optLong("received", -1);
        // Only forward progress within what was actually sent is accepted. A repeated or
        // out-of-range value changes nothing.
        if (received < acknowledgedBytes || received > sentBytes) return;
        acknowledgedBytes = received;
        long now = System.currentTimeMillis();
        long cumulativeBytes = completedBytes + acknowledgedBytes;
        // The first ack only seeds the reference point. After that, for example, 4 MiB confirmed
        // over 500 ms gives an 8 MiB/s sample.
        if (lastRateAt > 0 && now > lastRateAt && cumulativeBytes >= lastRateBytes) {
            double sample = (cumulativeBytes - lastRateBytes) / ((now - lastRateAt) / 1000.0);
            if (sample > 0) acknowledgedRate = acknowledgedRate > 0 ? acknowledgedRate * 0.7 + sample * 0.3 : sample;
            updateTuning();
        }
        lastRateAt = now;
        lastRateBytes = cumulativeBytes;
        emitProgress();
        pump();
    }

    /**
     * Sends nothing unless the transfer is accepted, the session is live, the recipient has not
     * paused and the channel is open.
     */
    private void pump() {
        if (!accepted || terminal || closed.get() || remotePaused || dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) return;
        try {
            SelectedFile file = transferFiles.get(activeFile);
            // Stops when the file is fully queued, when more than the window is unconfirmed, when
            // the channel buffer is full, or when the recipient pauses. A 16 MiB window with 128
            // KiB chunks allows 128 chunks ahead of the last ack.
            while (sentBytes < file.size && sentBytes - acknowledgedBytes < maxUnacknowledged && dataChannel.bufferedAmount() < maxBuffered && !remotePaused) {
                // The last chunk is clamped to what remains: a 300 KiB file goes out as 128, 128
                // and 44 KiB.
                int wanted = (int) Math.min(chunkSize, file.size - sentBytes);
                byte[] bytes = new byte[wanted];
                int read = input.read(bytes);
                if (read < 0) throw new IllegalStateException(file.name + " changed or ended before all bytes were read.");
                // A zero-byte read sends nothing and loops.
                if (read == 0) continue;
                // Flipping through the Buffer type binds to Buffer.flip, which exists at every
                // runtime level, rather than the covariant ByteBuffer.flip.
                ByteBuffer buffer = ByteBuffer.allocateDirect(read);
                ((Buffer) buffer.put(bytes, 0, read)).flip();
                if (!dataChannel.send(new DataChannel.Buffer(buffer, true))) throw new IllegalStateException("WebRTC could not queue the next file chunk.");
                // The digest is updated only after the chunk is queued, so it covers exactly the
                // bytes that were sent.
                digest.update(bytes, 0, read);
                sentBytes += read;
            }
            // The hash is sent only once the recipient has confirmed every byte, and it is stored
            // for the receipt check.
            if (sentBytes == file.size && acknowledgedBytes == file.size && !finalHashSent) {
                finalHashSent = true;
                String hash = CryptoUtil.hex(digest.digest());
                sentHashes.set(activeFile, hash);
                sendControl(new JSONObject().put("type", "file-complete").put("index", activeFile).put("sha256", hash));
                emit(TransferSnapshot.Phase.SENDING, "Verifying delivery", "The recipient is checking file " + (activeFile + 1) + " of " + transferFiles.size() + ".", completedBytes + acknowledgedBytes);
            }
        } catch (Exception error) { fail(error); }
    }

    private void verified(JSONObject message) throws Exception {
        // Confirmations for any file but the active one are ignored.
        if (message.optInt("index", -1) != activeFile) return;
        if (!message.optBoolean("ok", false)) throw new IllegalStateException("The downloaded file did not pass its integrity check.");
        // The file counts as completed only once the recipient confirms it.
        completedBytes += transferFiles.get(activeFile).size;
        closeInput();
        // The last file's confirmation must carry a valid receipt before success is reported.
        // verifyReceipt throws otherwise, and the session fails.
        if (activeFile == transferFiles.size() - 1) {
            verifyReceipt(message.getJSONObject("receipt"));
            terminal = true;
            listener.onTerminal(true, "Every file was verified by the recipient.");
            closeInternal();
            return;
        }
        // Otherwise the next selected file opens at offset 0 with a fresh digest.
        activeFile++;
        openActiveFile(0);
        emitProgress();
        pump();
    }

    /**
     * Creates one null slot per selected file, so later set calls by index succeed.
     */
    private void resetSentHashes() { sentHashes.clear(); for (int index = 0; index < transferFiles.size(); index++) sentHashes.add(null); }

    // Sizes chunks and the in-flight window from the slower of the acknowledged and receiver-reported rates.
    private void updateTuning() {
        // When both rates are known the slower one wins; when only one is known it is used; when
        // neither is known the rate stays 0.
        double limitingRate = acknowledgedRate > 0 && receiverRate > 0 ? Math.min(acknowledgedRate, receiverRate) : Math.max(acknowledgedRate, receiverRate);
        // At 20 MiB/s or more, chunks are 256 KiB; above 0 and below 4 MiB/s they are 64 KiB;
        // otherwise they are 128 KiB.
        chunkSize = limitingRate >= 20 * MIB ? 256 * 1024 : (limitingRate > 0 && limitingRate < 4 * MIB ? 64 * 1024 : 128 * 1024);
        // The desired window is 0.2 s of the limiting rate, or 16 MiB when no rate is known.
        double desiredWindow = limitingRate > 0 ? 0.1 * limitingRate * 2 : 16 * MIB;
        // The window is rounded to whole chunks and clamped to 8–24 MiB. At 50 MiB/s it is 40
        // chunks of 256 KiB, or 10 MiB; at 2 MiB/s it is clamped up to 8 MiB; at 200 MiB/s it is
        // clamped down to 24 MiB.
        maxUnacknowledged = Math.max(8 * MIB, Math.min(24 * MIB, Math.round(desiredWindow / chunkSize) * chunkSize));
        // The channel buffer limit follows the same window.
        maxBuffered = maxUnacknowledged;
    }

    /**
     * Hashes a whole file independently of the transfer stream, for files that are skipped on
     * resume.
     */
    private String hashFile(SelectedFile file) throws Exception {
        MessageDigest checksum = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = context.getContentResolver().openInputStream(file.uri)) {
            if (stream == null) throw new IllegalStateException("Android could not reopen " + file.name + ".");
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = stream.read(buffer)) >= 0) if (read > 0) checksum.update(buffer, 0, read);
        }
        return CryptoUtil.hex(checksum.digest());
    }

    private void verifyReceipt(JSONObject envelope) throws Exception {
        // receiverKey is null only if no accept or resume was handled.
        if (!"ECDSA-P256-SHA256".equals(envelope.optString("algorithm")) || receiverKey == null) {
            throw new SecurityException("The recipient did not provide a supported delivery receipt.");
        }
        String payloadText = envelope.getString("payload");
        String signature = envelope.getString("signature");
        // The signature is checked over the encoded payload text before that text is decoded and
        // trusted.
        if (!CryptoUtil.verifyP256(receiverKey, payloadText, signature)) throw new SecurityException("The delivery receipt signature is invalid.");
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(payloadText), StandardCharsets.UTF_8));
        // The payload must be version 1 of the expected type and must name this room.
        if (!"valvotix-delivery-receipt".equals(payload.optString("type")) || payload.optInt("version") != 1 || !room.roomId().equals(payload.optString("roomId"))) {
            throw new SecurityException("The delivery receipt does not match this session.");
        }
        JSONObject receivedKey = payload.getJSONObject("receiverKey");
        // The key inside the signed payload must be the key the recipient gave at accept or
        // resume.
        if (!receiverKey.optString("x").equals(receivedKey.optString("x")) || !receiverKey.optString("y").equals(receivedKey.optString("y"))) {
            throw new SecurityException("The delivery receipt key changed.");
        }
        JSONArray receiptFiles = payload.getJSONArray("files");
        JSONArray receiptIndexes = payload.getJSONArray("selectedIndexes");
        if (receiptFiles.length() != transferFiles.size()) throw new SecurityException("The delivery receipt file count does not match.");
        if (receiptIndexes.length() != transferIndexes.size()) throw new SecurityException("The delivery receipt selection does not match.");
        for (int index = 0; index < transferFiles.size(); index++) {
            JSONObject receivedFile = receiptFiles.getJSONObject(index);
            SelectedFile file = transferFiles.get(index);
            // Each position must match the selected index, name, size and MIME type, have an empty
            // relativePath, and carry the hash this engine sent for that file.
            if (receiptIndexes.getInt(index) != transferIndexes.get(index)
                || !file.name.equals(receivedFile.optString("name"))
                || file.size != receivedFile.optLong("size", -1)
                || !file.mime.equals(receivedFile.optString("mime"))
                || !receivedFile.optString("relativePath").isEmpty()
                || !sentHashes.get(index).equals(receivedFile.optString("sha256"))) {
                throw new SecurityException("The delivery receipt file details do not match.");
            }
        }
    }

    private void emitProgress() {
        // The same progress figure that the listener receives.
        long currentBytes = completedBytes + acknowledgedBytes;
        String detail = TransferService.formatBytes(currentBytes) + " of " + TransferService.formatBytes(transferTotalBytes);
        if (startedAt > 0 && currentBytes > 0) {
            // A 0.1 s floor avoids division by zero. For example, 50 MiB over 10 s is shown as 5
            // MiB/s.
            double seconds = Math.max(0.1, (System.currentTimeMillis() - startedAt) / 1000.0);
            detail += " · " + TransferService.formatBytes((long) (currentBytes / seconds)) + "/s";
        }
        emit(TransferSnapshot.Phase.SENDING, "Sending directly", detail, currentBytes);
    }

    private void queuePreview(JSONObject message) throws Exception {
        String requestId = message.optString("requestId");
        int index = message.optInt("index", -1);
        long start = message.optLong("start", -1);
        long end = message.optLong("end", -1);
        SelectedFile file = index >= 0 && index < files.size() ? files.get(index) : null;
        // Previews are served only before acceptance, with an id of 1–40 letters, digits,
        // underscores or hyphens and an inclusive range inside the file. For a 1000-byte file,
        // 0–999 is valid and an end of 1000 is rejected.
        if (accepted || !requestId.matches("[A-Za-z0-9_-]{1,40}") || file == null || start < 0 || end < start || end >= file.size) {
            sendControl(new JSONObject().put("type", "preview-error").put("requestId", requestId)
                .put("message", "The requested preview range is unavailable."));
            return;
        }
        // Allows at most 8 waiting requests; the one being served is not counted.
        if (previewQueue.size() >= 8) {
            sendControl(new JSONObject().put("type", "preview-error").put("requestId", requestId)
                .put("message", "Too many preview requests."));
            return;
        }
        previewQueue.add(new PreviewRequest(requestId, index, start, end));
        pumpPreview();
    }

    private void cancelPreview(String requestId) {
        // A blank id is ignored, so it never enters the cancelled set.
        if (requestId == null || requestId.isBlank()) return;
        cancelledPreviewRequests.add(requestId);
        // A request being served is dropped at once. A queued one stays in the set until
        // pumpPreview reaches it.
        if (activePreviewRequest != null && requestId.equals(activePreviewRequest.requestId)) {
            closePreviewInput();
            activePreviewRequest = null;
        }
        pumpPreview();
    }

    /**
     * Serves one request at a time until the channel buffer reaches the same limit pump uses. Each
     * chunk goes out as a text header with its offset, followed by the binary bytes.
     */
    private void pumpPreview() {
        if (accepted || terminal || closed.get() || dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) return;
        try {
            while (dataChannel.bufferedAmount() < maxBuffered) {
                if (activePreviewRequest == null) {
                    activePreviewRequest = previewQueue.poll();
                    if (activePreviewRequest == null) return;
                    // A request cancelled while still queued is discarded without opening its
                    // file.
                    if (cancelledPreviewRequests.remove(activePreviewRequest.requestId)) {
                        activePreviewRequest = null;
                        continue;
                    }
                    SelectedFile file = files.get(activePreviewRequest.fileIndex);
                    previewInput = context.getContentResolver().openInputStream(file.uri);
                    if (previewInput == null) throw new IllegalStateException("Android could not reopen " + file.name + ".");
                    // Positions the stream at the start of the range.
                    skipFully(previewInput, activePreviewRequest.offset);
                }
                PreviewRequest request = activePreviewRequest;
                // Catches a cancel that arrived between chunks of the active request.
                if (cancelledPreviewRequests.remove(request.requestId)) {
                    closePreviewInput();
                    activePreviewRequest = null;
                    continue;
                }
                // end is inclusive: offset 0 and end 99 ask for 100 bytes, limited by the chunk
                // size.
                int wanted = (int) Math.min(chunkSize, request.end - request.offset + 1);
                byte[] bytes = new byte[wanted];
                int read = previewInput.read(bytes);
                if (read < 0) throw new IllegalStateException("The preview source ended unexpectedly.");
                // A zero-byte read sends nothing and loops.
                if (read == 0) continue;
                sendControl(new JSONObject().put("type", "preview-chunk").put("requestId", request.requestId)
                    .put("offset", request.offset));
                ByteBuffer buffer = ByteBuffer.allocateDirect(read);
                ((Buffer) buffer.put(bytes, 0, read)).flip();
                if (!dataChannel.send(new DataChannel.Buffer(buffer, true))) {
                    throw new IllegalStateException("WebRTC could not queue the preview chunk.");
                }
                request.offset += read;
                // Once offset passes the inclusive end, the range is finished and the end marker
                // is sent.
                if (request.offset > request.end) {
                    sendControl(new JSONObject().put("type", "preview-end").put("requestId", request.requestId));
                    closePreviewInput();
                    activePreviewRequest = null;
                }
            }
        } catch (Exception error) {
            // An error in one preview is reported only to that request and drops it. The transfer
            // is not failed, and queued requests continue on the next pump.
            String requestId = activePreviewRequest == null ? "" : activePreviewRequest.requestId;
            try {
                sendControl(new JSONObject().put("type", "preview-error").put("requestId", requestId)
                    .put("message", error.getMessage() == null ? "Preview failed." : error.getMessage()));
            } catch (Exception ignored) {}
            closePreviewInput();
            activePreviewRequest = null;
        }
    }

    /**
     * skip may return 0 without the stream having ended, so a read is used to tell the two apart
     * and move forward.
     */
    private static void skipFully(InputStream stream, long bytes) throws Exception {
        long remaining = bytes;
        byte[] buffer = new byte[64 * 1024];
        while (remaining > 0) {
            long skipped = stream.skip(remaining);
            if (skipped > 0) {
                remaining -= skipped;
                continue;
            }
            int read = stream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) throw new IllegalStateException("The preview source ended before the requested range.");
            // A zero-byte read removes nothing and simply loops.
            remaining -= read;
        }
    }

    /**
     * Discards every queued, cancelled and active preview.
     */
    private void closePreview() {
        previewQueue.clear();
        cancelledPreviewRequests.clear();
        activePreviewRequest = null;
        closePreviewInput();
    }

    private void closePreviewInput() {
        if (previewInput != null) {
            try { previewInput.close(); } catch (Exception ignored) {}
            previewInput = null;
        }
    }

    private void sendControl(JSONObject value) {
        // Messages are dropped silently when there is no open channel.
        if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) return;
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        ((Buffer) buffer.put(bytes)).flip();
        // Control messages go as text frames, which is how the receiving side here tells them
        // apart from binary chunks.
        if (!dataChannel.send(new DataChannel.Buffer(buffer, false))) fail("WebRTC could not send a transfer message.");
    }

    private void emit(TransferSnapshot.Phase phase, String title, String detail, long progress) {
        // After the terminal state only a COMPLETE phase is still reported, so late progress
        // cannot overwrite the final result.
        if (!terminal || phase == TransferSnapshot.Phase.COMPLETE) {
            listener.onState(phase, title, detail, shareLink, progress, accepted ? transferTotalBytes : totalBytes);
        }
    }
    /**
     * Uses the exception's class name when it has no message.
     */
    private void fail(Throwable error) { fail(error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()); }
    /**
     * Runs once: the first call marks the session terminal, reports it, and tears everything down.
     * A blank message becomes "Transfer failed.".
     */
    private void fail(String message) { if (!terminal && !closed.get()) { terminal = true; listener.onTerminal(false, message == null || message.isBlank() ? "Transfer failed." : message); closeInternal(); } }

    private String directConnectionFailure(String base) {
        StringBuilder message = new StringBuilder(base)
            .append(" Android found ")
            .append(localCandidateCount)
            .append(" route(s), and the recipient reported ")
            .append(remoteCandidateCount)
            .append(".");
        // Explains failure by which side found no ICE candidates, or, when both did, by the routes
        // not reaching each other.
        if (localCandidateCount == 0) {
            message.append(" The app could not discover a usable network route on this device.");
        } else if (remoteCandidateCount == 0) {
            message.append(" The recipient did not provide a usable network route.");
        } else {
            message.append(" The routes could not reach each other. Guest Wi-Fi, client isolation, a VPN, or a firewall can cause this even when both devices show the same Wi-Fi name.");
        }
        if (!lastIceError.isBlank()) message.append(" ICE reported: ").append(lastIceError);
        return message.toString();
    }

    private void resetPeer() {
        // Invalidates any pending setup timeout and clears negotiation state, so the next
        // peer-ready builds a new connection and offer.
        peerGeneration++;
        peerConnected = false;
        localCandidateCount = 0;
        remoteCandidateCount = 0;
        lastIceError = "";
        remotePaused = false;
        remoteDescriptionSet = false;
        offerCreated = false;
        pendingCandidates.clear();
        // The observer is removed before disposal so that the closing channel cannot trigger a
        // restart.
        if (dataChannel != null) { dataChannel.unregisterObserver(); dataChannel.dispose(); dataChannel = null; }
        if (peerConnection != null) { peerConnection.close(); peerConnection.dispose(); peerConnection = null; }
    }

    private void restartTransferConnection() {
        if (terminal || closed.get()) return;
        resetPeer();
        emit(TransferSnapshot.Phase.SENDING, "Reconnecting transfer", "Waiting for the recipient checkpoint…", completedBytes + acknowledgedBytes);
        // Disconnecting the live socket makes onSocketDisconnected schedule a reconnect and
        // rejoin. Without an open socket, the reconnect is scheduled directly.
        if (socket != null && socket.isOpen()) socket.disconnect();
        else scheduleReconnect();
    }

    private final class PeerObserver implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        /**
         * CONNECTED stops the setup timeout from failing. FAILED restarts after acceptance and
         * fails the session before it.
         */
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            worker.execute(() -> {
                if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                    peerConnected = true;
                    emit(TransferSnapshot.Phase.CONNECTING, "Encrypted connection ready", "Waiting for the recipient to accept the files.", 0);
                } else if (state == PeerConnection.PeerConnectionState.FAILED && !terminal && !closed.get()) {
                    if (accepted) restartTransferConnection();
                    else fail(directConnectionFailure("A direct peer-to-peer route could not be established."));
                }
            });
        }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
        @Override public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState state) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
        /**
         * Each local candidate is counted and forwarded as a signed ice signal.
         */
        @Override public void onIceCandidate(IceCandidate candidate) { worker.execute(() -> sendCandidate(candidate)); }
        @Override public void onIceCandidateError(IceCandidateErrorEvent event) {
            // The error is stored on the worker, where directConnectionFailure reads it.
            worker.execute(() -> lastIceError = event.errorCode + " " + event.errorText);
        }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel channel) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
        @Override public void onTrack(RtpTransceiver transceiver) {}
    }

    private void closeInput() {
        // Errors on close are ignored; the field is cleared either way.
        if (input != null) { try { input.close(); } catch (Exception ignored) {} input = null; }
    }

    private void closeInternal() {
        closeInput();
        closePreview();
        // Listeners are removed before disconnecting, so this disconnect does not schedule a
        // reconnect.
        if (socket != null) { socket.clearListeners(); socket.disconnect(); socket = null; }
        resetPeer();
        // The factory is disposed last, after resetPeer has closed the peer connection that it
        // created.
        if (peerFactory != null) { peerFactory.dispose(); peerFactory = null; }
    }
}
