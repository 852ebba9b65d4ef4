// Stand-in for the Android WebRTC SDK (org.webrtc), whose native part cannot load off a phone: only
// what TransferEngine uses, handed on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
