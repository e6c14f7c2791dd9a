// Stand-in for org.webrtc (Google WebRTC, an Android AAR with a native library that no JVM package serves).
// No real WebRTC here: no device, camera or peer can be had, so no peer connection is ever made.
// Only the members called by com.seldaro.mesh and com.seldaro.communication are declared.

package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
