// Stand-in for the recipient (the maker's browser page, which can't be had): opens a private link,
// joins its room as receiver and downloads the offered files over a WebRTC data channel with
// webrtc-java, checking and signing every signal with the link key, acking, verifying each file's
// SHA-256 and signing the delivery receipt with a fresh P-256 key. It can also fetch a preview
// range first, pause the sender, drop its connection once and resume, or cancel.
package com.valvotix.stubs;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioLayer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Recipient implements AutoCloseable {
    /** Positions in the offered list to accept; null accepts all. */
    public int[] indexes;
    /** Drops the connection once after this many bytes of one file, then rejoins and resumes. */
    public long dropAfter = -1;
    /** Asks the sender to pause (flow) after this many bytes, and does not resume. */
    public long pauseAfter = -1;
    /** Sends cancel after this many bytes. */
    public long cancelAfter = -1;
    /** An inclusive range of one offered file to preview before accepting. */
    public int previewIndex = -1;
    public long previewStart;
    public long previewEnd;
    public volatile byte[] preview;
    public volatile boolean senderCancelled;
    /** Completes once the last file is verified and the receipt sent. */
    public final CompletableFuture<Void> done = new CompletableFuture<>();

    private final String server;
    private final File folder;
    private final String roomId;
    private final String ticket;
    private final byte[] key;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final AudioDeviceModule audio = new AudioDeviceModule(AudioLayer.kDummyAudio);
    private final PeerConnectionFactory factory = new PeerConnectionFactory(audio);
    private final KeyPair keys;
    private final JSONObject receiverKey;
    private final List<RTCIceCandidate> pending = new ArrayList<>();
    private final ByteArrayOutputStream previewBytes = new ByteArrayOutputStream();
    private WebSocket socket;
    private RTCPeerConnection peer;
    private RTCDataChannel channel;
    private boolean remoteSet;
    private JSONArray offered;
    private List<Integer> selection;
    private String[] hashes;
    private int active;
    private long received;
    private FileOutputStream out;
    private boolean expectPreview;
    private boolean dropped;

    /** The link's fragment names the room, its key and the receiver ticket. */
    public Recipient(String link, String server, File folder) throws Exception {
        this.server = server;
        this.folder = folder;
        Map<String, String> fields = new HashMap<>();
        for (String pair : link.substring(link.indexOf('#') + 1).split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        roomId = fields.get("r");
        ticket = fields.get("t");
        key = Base64.getUrlDecoder().decode(fields.get("k"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
        ECPublicKey publicKey = (ECPublicKey) keys.getPublic();
        receiverKey = new JSONObject().put("kty", "EC").put("crv", "P-256")
                .put("x", coordinate(publicKey.getW().getAffineX())).put("y", coordinate(publicKey.getW().getAffineY()));
    }

    public void open() {
        worker.execute(this::join);
    }

    /** WebRTC's threads stop with the factory, before the worker that their callbacks post to. */
    @Override public void close() throws Exception {
        worker.submit(() -> {
            closePeer();
            if (socket != null) socket.disconnect();
            socket = null;
            factory.dispose();
            audio.dispose();
        }).get(10, TimeUnit.SECONDS);
        worker.shutdown();
    }

    private void join() {
        try {
            WebSocket current = new WebSocketFactory().createSocket(server.replaceFirst("^http", "ws") + "/signal");
            current.addListener(new WebSocketAdapter() {
                @Override public void onTextMessage(WebSocket websocket, String text) {
                    worker.execute(() -> { if (websocket == socket) handleSocket(text); });
                }
            });
            socket = current;
            current.connect();
            current.sendText(new JSONObject().put("type", "join").put("roomId", roomId).put("peerId", "recipient")
                    .put("role", "receive").put("ticket", ticket).toString());
        } catch (Exception error) {
            done.completeExceptionally(error);
        }
    }

    private void handleSocket(String text) {
        try {
            JSONObject message = new JSONObject(text);
            switch (message.getString("type")) {
                case "signal" -> {
                    String body = message.getString("body");
                    if (!sign(body).equals(message.getString("signature"))) throw new SecurityException("A signal failed its signature check.");
                    handleSignal(new JSONObject(body));
                }
                case "error" -> throw new IllegalStateException(message.optString("message"));
                default -> {}
            }
        } catch (Exception error) {
            done.completeExceptionally(error);
        }
    }

    private void handleSignal(JSONObject signal) throws Exception {
        if ("description".equals(signal.getString("kind"))) {
            JSONObject description = signal.getJSONObject("description");
            if (!"offer".equals(description.getString("type"))) return;
            closePeer();
            RTCPeerConnection current = factory.createPeerConnection(new RTCConfiguration(), new PeerConnectionObserver() {
                @Override public void onIceCandidate(RTCIceCandidate candidate) {
                    new SetObserver(() -> sendSignal(new JSONObject().put("kind", "ice").put("candidate", new JSONObject()
                            .put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid == null ? JSONObject.NULL : candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex)))).onSuccess();
                }
                @Override public void onDataChannel(RTCDataChannel opened) {
                    worker.execute(() -> observe(opened));
                }
            });
            peer = current;
            current.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, description.getString("sdp")), new SetObserver(() -> {
                remoteSet = true;
                for (RTCIceCandidate candidate : pending) current.addIceCandidate(candidate);
                pending.clear();
                current.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
                    @Override public void onSuccess(RTCSessionDescription answer) {
                        current.setLocalDescription(answer, new SetObserver(() -> sendSignal(new JSONObject().put("kind", "description")
                                .put("description", new JSONObject().put("type", "answer").put("sdp", answer.sdp)))));
                    }
                    @Override public void onFailure(String error) { done.completeExceptionally(new IllegalStateException(error)); }
                });
            }));
        } else if ("ice".equals(signal.getString("kind"))) {
            JSONObject value = signal.getJSONObject("candidate");
            RTCIceCandidate candidate = new RTCIceCandidate(value.isNull("sdpMid") ? null : value.getString("sdpMid"),
                    value.optInt("sdpMLineIndex"), value.getString("candidate"));
            if (remoteSet && peer != null) peer.addIceCandidate(candidate);
            else pending.add(candidate);
        }
    }

    private void observe(RTCDataChannel opened) {
        channel = opened;
        opened.registerObserver(new RTCDataChannelObserver() {
            @Override public void onBufferedAmountChange(long previousAmount) {}
            @Override public void onStateChange() {}
            @Override public void onMessage(RTCDataChannelBuffer buffer) {
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                worker.execute(() -> {
                    if (opened != channel) return;
                    try {
                        if (buffer.binary) receive(bytes);
                        else handleControl(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
                    } catch (Exception error) {
                        done.completeExceptionally(error);
                    }
                });
            }
        });
    }

    private void handleControl(JSONObject message) throws Exception {
        switch (message.getString("type")) {
            case "batch-offer" -> {
                offered = message.getJSONArray("files");
                if (selection != null) {
                    out = new FileOutputStream(target(), true);
                    control(new JSONObject().put("type", "resume").put("indexes", new JSONArray(selection))
                            .put("index", active).put("received", received).put("receiverKey", receiverKey));
                } else if (previewIndex >= 0 && preview == null) {
                    control(new JSONObject().put("type", "preview-request").put("requestId", "preview-1")
                            .put("index", previewIndex).put("start", previewStart).put("end", previewEnd));
                } else {
                    accept();
                }
            }
            case "preview-chunk" -> expectPreview = true;
            case "preview-end" -> {
                preview = previewBytes.toByteArray();
                accept();
            }
            case "preview-error" -> throw new IllegalStateException(message.optString("message"));
            case "file-complete" -> verify(message);
            case "cancel" -> {
                senderCancelled = true;
                done.completeExceptionally(new IllegalStateException("The sender cancelled the transfer."));
            }
            default -> {}
        }
    }

    private void accept() throws Exception {
        selection = new ArrayList<>();
        if (indexes == null) for (int index = 0; index < offered.length(); index++) selection.add(index);
        else for (int index : indexes) selection.add(index);
        hashes = new String[selection.size()];
        active = 0;
        received = 0;
        out = new FileOutputStream(target());
        JSONObject accept = new JSONObject().put("type", "accept").put("receiverKey", receiverKey);
        if (indexes != null) accept.put("indexes", new JSONArray(selection));
        control(accept);
    }

    private void receive(byte[] bytes) throws Exception {
        if (expectPreview) {
            expectPreview = false;
            previewBytes.write(bytes);
            return;
        }
        out.write(bytes);
        received += bytes.length;
        if (pauseAfter >= 0 && received >= pauseAfter) {
            pauseAfter = -1;
            control(new JSONObject().put("type", "flow").put("paused", true));
        }
        control(new JSONObject().put("type", "ack").put("index", active).put("received", received));
        if (cancelAfter >= 0 && received >= cancelAfter) {
            cancelAfter = -1;
            control(json("type", "cancel"));
        } else if (dropAfter >= 0 && received >= dropAfter && !dropped) {
            dropped = true;
            out.close();
            closePeer();
            socket.disconnect();
            socket = null;
            worker.schedule(this::join, 500, TimeUnit.MILLISECONDS);
        }
    }

    /** Hashes what arrived; the last file's answer carries the signed receipt. */
    private void verify(JSONObject message) throws Exception {
        if (message.getInt("index") != active) return;
        out.close();
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(target().toPath())));
        boolean ok = hash.equals(message.getString("sha256"));
        hashes[active] = hash;
        JSONObject verified = new JSONObject().put("type", "verified").put("index", active).put("ok", ok);
        boolean last = active == selection.size() - 1;
        if (last && ok) verified.put("receipt", receipt());
        control(verified);
        if (!ok) throw new IllegalStateException("File " + active + " did not match its hash.");
        if (last) {
            done.complete(null);
            return;
        }
        active++;
        received = 0;
        out = new FileOutputStream(target());
    }

    private JSONObject receipt() throws Exception {
        JSONArray files = new JSONArray();
        for (int position = 0; position < selection.size(); position++) {
            JSONObject file = offered.getJSONObject(selection.get(position));
            files.put(new JSONObject().put("name", file.getString("name")).put("size", file.getLong("size"))
                    .put("mime", file.getString("mime")).put("relativePath", "").put("sha256", hashes[position]));
        }
        JSONObject payload = new JSONObject().put("type", "valvotix-delivery-receipt").put("version", 1).put("roomId", roomId)
                .put("receiverKey", new JSONObject().put("x", receiverKey.getString("x")).put("y", receiverKey.getString("y")))
                .put("files", files).put("selectedIndexes", new JSONArray(selection));
        String text = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(keys.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("algorithm", "ECDSA-P256-SHA256").put("payload", text)
                .put("signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign()));
    }

    private File target() throws Exception {
        return new File(folder, offered.getJSONObject(selection.get(active)).getString("name"));
    }

    private void control(JSONObject message) {
        try {
            byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).put(bytes);
            buffer.flip();
            channel.send(new RTCDataChannelBuffer(buffer, false));
        } catch (Exception error) {
            done.completeExceptionally(error);
        }
    }

    private void sendSignal(JSONObject body) {
        try {
            String text = body.toString();
            if (socket != null) socket.sendText(new JSONObject().put("type", "signal").put("body", text).put("signature", sign(text)).toString());
        } catch (Exception error) {
            done.completeExceptionally(error);
        }
    }

    private void closePeer() {
        remoteSet = false;
        pending.clear();
        if (channel != null) {
            channel.unregisterObserver();
            channel.close();
            channel.dispose();
            channel = null;
        }
        if (peer != null) {
            peer.close();
            peer = null;
        }
    }

    private String sign(String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject json(String name, String value) {
        try {
            return new JSONObject().put(name, value);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String coordinate(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[32];
        int length = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(fixed);
    }

    /** Runs the next step on the worker once a description is set, or at once through onSuccess. */
    private final class SetObserver implements SetSessionDescriptionObserver {
        private final ThrowingRunnable next;

        SetObserver(ThrowingRunnable next) {
            this.next = next;
        }

        @Override public void onSuccess() {
            worker.execute(() -> {
                try {
                    next.run();
                } catch (Exception error) {
                    done.completeExceptionally(error);
                }
            });
        }

        @Override public void onFailure(String error) {
            done.completeExceptionally(new IllegalStateException(error));
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }
}
