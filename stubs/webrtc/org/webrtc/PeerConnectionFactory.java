// Stand-in for the Android WebRTC SDK (org.webrtc), whose native part cannot load off a phone: only
// what TransferEngine uses, handed on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCPeerConnectionIceErrorEvent;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioLayer;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    /** webrtc-java loads its native library when its classes are first used. */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() {
        return new Builder();
    }

    /** The dummy audio layer needs no sound device; a data channel uses none. */
    private final AudioDeviceModule audio = new AudioDeviceModule(AudioLayer.kDummyAudio);
    private final dev.onvoid.webrtc.PeerConnectionFactory factory = new dev.onvoid.webrtc.PeerConnectionFactory(audio);

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        RTCConfiguration rtc = new RTCConfiguration();
        for (PeerConnection.IceServer server : configuration.iceServers) {
            RTCIceServer ice = new RTCIceServer();
            ice.urls = server.urls;
            ice.username = server.username;
            ice.password = server.password;
            rtc.iceServers.add(ice);
        }
        return new PeerConnection(factory.createPeerConnection(rtc, new PeerConnectionObserver() {
            @Override public void onSignalingChange(RTCSignalingState state) { observer.onSignalingChange(PeerConnection.SignalingState.valueOf(state.name())); }
            @Override public void onConnectionChange(RTCPeerConnectionState state) { observer.onConnectionChange(PeerConnection.PeerConnectionState.valueOf(state.name())); }
            @Override public void onIceConnectionChange(RTCIceConnectionState state) { observer.onIceConnectionChange(PeerConnection.IceConnectionState.valueOf(state.name())); }
            @Override public void onStandardizedIceConnectionChange(RTCIceConnectionState state) { observer.onStandardizedIceConnectionChange(PeerConnection.IceConnectionState.valueOf(state.name())); }
            @Override public void onIceConnectionReceivingChange(boolean receiving) { observer.onIceConnectionReceivingChange(receiving); }
            @Override public void onIceGatheringChange(RTCIceGatheringState state) { observer.onIceGatheringChange(PeerConnection.IceGatheringState.valueOf(state.name())); }
            @Override public void onIceCandidate(RTCIceCandidate candidate) { observer.onIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)); }
            @Override public void onIceCandidateError(RTCPeerConnectionIceErrorEvent event) { observer.onIceCandidateError(new IceCandidateErrorEvent(event.getErrorCode(), event.getErrorText())); }
            @Override public void onDataChannel(RTCDataChannel channel) { observer.onDataChannel(new DataChannel(channel)); }
            @Override public void onRenegotiationNeeded() { observer.onRenegotiationNeeded(); }
        }));
    }

    public void dispose() {
        factory.dispose();
        audio.dispose();
    }
}
