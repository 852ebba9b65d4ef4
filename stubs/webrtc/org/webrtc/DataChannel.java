// Stand-in for the Android WebRTC SDK (org.webrtc), whose native part cannot load off a phone: only
// what TransferEngine uses, handed on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    private final RTCDataChannel channel;
    private volatile boolean observed;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
    }

    public State state() {
        return State.valueOf(channel.getState().name());
    }

    public long bufferedAmount() {
        return channel.getBufferedAmount();
    }

    /** False when the channel could not queue the message, as on Android. */
    public boolean send(Buffer buffer) {
        try {
            channel.send(new RTCDataChannelBuffer(buffer.data, buffer.binary));
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    public void registerObserver(Observer observer) {
        observed = true;
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override public void onBufferedAmountChange(long previousAmount) { deliver(() -> observer.onBufferedAmountChange(previousAmount)); }
            @Override public void onStateChange() { deliver(observer::onStateChange); }
            @Override public void onMessage(RTCDataChannelBuffer buffer) { deliver(() -> observer.onMessage(new Buffer(buffer.data, buffer.binary))); }
        });
    }

    /** Once unregistered nothing reaches the observer, and its exceptions never reach native code. */
    private void deliver(Runnable callback) {
        if (!observed) return;
        try {
            callback.run();
        } catch (RuntimeException error) {
            error.printStackTrace();
        }
    }

    public void unregisterObserver() {
        observed = false;
        channel.unregisterObserver();
    }

    /** As on Android, this releases the channel without closing it; closing the connection ends it. */
    public void dispose() {
        channel.dispose();
    }
}
