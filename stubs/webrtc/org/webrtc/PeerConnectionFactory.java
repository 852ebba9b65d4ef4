// Stand-in for the Android WebRTC SDK (org.webrtc), whose native part cannot load off a phone: only
// what TransferEngine uses, handed on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceServer;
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
        return new PeerConnection(factory, rtc, observer);
    }

    public void dispose() {
        factory.dispose();
        audio.dispose();
    }
}
