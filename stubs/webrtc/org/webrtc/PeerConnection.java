// Stand-in for the Android WebRTC SDK (org.webrtc), whose native part cannot load off a phone: only
// what TransferEngine uses, handed on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionIceErrorEvent;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import java.util.List;

/**
 * Wraps a webrtc-java connection under the Android WebRTC names, converting each enum by its
 * constant name and passing every native callback through deliver; unlike Android, this stub never
 * calls onIceCandidatesRemoved, onSelectedCandidatePairChanged, onAddStream, onRemoveStream,
 * onAddTrack or onTrack, since its webrtc-java observer forwards none of them.
 */
public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        final List<String> urls;
        final String username;
        final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /** webrtc-java always negotiates with the unified plan, so sdpSemantics is only kept. */
    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onConnectionChange(PeerConnectionState state);
        void onIceConnectionChange(IceConnectionState state);
        void onStandardizedIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidateError(IceCandidateErrorEvent event);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onSelectedCandidatePairChanged(CandidatePairChangeEvent event);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
        void onTrack(RtpTransceiver transceiver);
    }

    private final RTCPeerConnection connection;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, dev.onvoid.webrtc.RTCConfiguration configuration, Observer observer) {
        connection = factory.createPeerConnection(configuration, new PeerConnectionObserver() {
            @Override public void onSignalingChange(RTCSignalingState state) { deliver(() -> observer.onSignalingChange(SignalingState.valueOf(state.name()))); }
            @Override public void onConnectionChange(RTCPeerConnectionState state) { deliver(() -> observer.onConnectionChange(PeerConnectionState.valueOf(state.name()))); }
            @Override public void onIceConnectionChange(RTCIceConnectionState state) { deliver(() -> observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()))); }
            @Override public void onStandardizedIceConnectionChange(RTCIceConnectionState state) { deliver(() -> observer.onStandardizedIceConnectionChange(IceConnectionState.valueOf(state.name()))); }
            @Override public void onIceConnectionReceivingChange(boolean receiving) { deliver(() -> observer.onIceConnectionReceivingChange(receiving)); }
            @Override public void onIceGatheringChange(RTCIceGatheringState state) { deliver(() -> observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()))); }
            @Override public void onIceCandidate(RTCIceCandidate candidate) { deliver(() -> observer.onIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp))); }
            @Override public void onIceCandidateError(RTCPeerConnectionIceErrorEvent event) { deliver(() -> observer.onIceCandidateError(new IceCandidateErrorEvent(event.getErrorCode(), event.getErrorText()))); }
            @Override public void onDataChannel(RTCDataChannel channel) { deliver(() -> observer.onDataChannel(new DataChannel(channel))); }
            @Override public void onRenegotiationNeeded() { deliver(observer::onRenegotiationNeeded); }
        });
    }

    /**
     * As on Android, nothing reaches the app once the connection is closed; and an exception from
     * the app must not unwind into webrtc-java's native thread, which would abort the process.
     */
    private void deliver(Runnable callback) {
        if (closed) return;
        try {
            callback.run();
        } catch (RuntimeException error) {
            error.printStackTrace();
        }
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        RTCDataChannelInit options = new RTCDataChannelInit();
        options.ordered = init.ordered;
        return new DataChannel(connection.createDataChannel(label, options));
    }

    /**
     * The MediaConstraints argument is ignored and an empty RTCOfferOptions is sent, whereas
     * Android passes the constraints on to its native offer.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        connection.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription description) {
                deliver(() -> observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.valueOf(description.sdpType.name()), description.sdp)));
            }
            @Override public void onFailure(String error) { deliver(() -> observer.onCreateFailure(error)); }
        });
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        connection.setLocalDescription(convert(description), setObserver(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        connection.setRemoteDescription(convert(description), setObserver(observer));
    }

    /**
     * Always returns true in this stub, unlike Android, which returns the result its native layer
     * gives for the candidate.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        connection.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        return true;
    }

    public void close() {
        closed = true;
        connection.close();
    }

    /** webrtc-java frees the connection on close. */
    public void dispose() {}

    private static RTCSessionDescription convert(SessionDescription description) {
        return new RTCSessionDescription(RTCSdpType.valueOf(description.type.name()), description.description);
    }

    private SetSessionDescriptionObserver setObserver(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { deliver(observer::onSetSuccess); }
            @Override public void onFailure(String error) { deliver(() -> observer.onSetFailure(error)); }
        };
    }
}
