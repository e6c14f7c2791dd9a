// Stand-in for org.webrtc (Google WebRTC, an Android AAR with a native library that no JVM package serves).
// No real WebRTC here: no device, camera or peer can be had, so no peer connection is ever made.
// Only the members called by com.seldaro.mesh and com.seldaro.communication are declared.

package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_ONLY }

    public static final class RtpTransceiverInit {
        public RtpTransceiverInit(RtpTransceiverDirection direction) {
        }
    }

    RtpTransceiver() {
    }

    public String getMid() {
        return null;
    }

    public RtpReceiver getReceiver() {
        return null;
    }

    public void stop() {
    }
}
