// Stand-in for org.webrtc (Google WebRTC, an Android AAR with a native library that no JVM package serves).
// No real WebRTC here: no device, camera or peer can be had, so no peer connection is ever made.
// Only the members called by com.seldaro.mesh and com.seldaro.communication are declared.

package org.webrtc;

public class Camera2Enumerator {
    public Camera2Enumerator(android.content.Context context) {
    }

    /** No camera can be had here: the list is always empty. */
    public String[] getDeviceNames() {
        return new String[0];
    }

    public boolean isFrontFacing(String deviceName) {
        return false;
    }

    public VideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        throw new UnsupportedOperationException("WebRTC stand-in: no camera " + deviceName);
    }
}
