// Stand-in for the Android WebRTC SDK (org.webrtc), whose native part cannot load off a phone: only
// what TransferEngine uses, handed on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import java.util.List;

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

    PeerConnection(RTCPeerConnection connection) {
        this.connection = connection;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        RTCDataChannelInit options = new RTCDataChannelInit();
        options.ordered = init.ordered;
        return new DataChannel(connection.createDataChannel(label, options));
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        connection.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription description) {
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.valueOf(description.sdpType.name()), description.sdp));
            }
            @Override public void onFailure(String error) { observer.onCreateFailure(error); }
        });
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        connection.setLocalDescription(convert(description), setObserver(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        connection.setRemoteDescription(convert(description), setObserver(observer));
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        connection.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        return true;
    }

    public void close() {
        connection.close();
    }

    /** webrtc-java frees the connection on close. */
    public void dispose() {}

    private static RTCSessionDescription convert(SessionDescription description) {
        return new RTCSessionDescription(RTCSdpType.valueOf(description.type.name()), description.description);
    }

    private static SetSessionDescriptionObserver setObserver(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { observer.onSetSuccess(); }
            @Override public void onFailure(String error) { observer.onSetFailure(error); }
        };
    }
}
