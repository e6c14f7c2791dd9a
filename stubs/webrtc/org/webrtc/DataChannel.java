// Stand-in for org.webrtc (Google WebRTC, an Android AAR with a native library that no JVM package serves).
// No real WebRTC here: no device, camera or peer can be had, so no peer connection is ever made.
// Only the members called by com.seldaro.mesh and com.seldaro.communication are declared.

package org.webrtc;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final java.nio.ByteBuffer data;
        private final boolean binary;

        public Buffer(java.nio.ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    DataChannel() {
    }

    public void registerObserver(Observer observer) {
    }

    public State state() {
        return State.CLOSED;
    }

    public boolean send(Buffer buffer) {
        return false;
    }

    public long bufferedAmount() {
        return 0L;
    }

    public void close() {
    }

    public void unregisterObserver() {
    }

    public void dispose() {
    }
}
