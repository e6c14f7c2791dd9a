// Stand-in for org.webrtc (Google WebRTC, an Android AAR with a native library that no JVM package serves).
// No real WebRTC here: no device, camera or peer can be had, so no peer connection is ever made.
// Only the members called by com.seldaro.mesh and com.seldaro.communication are declared.

package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    /** No capture thread can run without a camera; this stand-in never returns a helper. */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        throw new UnsupportedOperationException("WebRTC stand-in: no camera capture");
    }

    public void dispose() {
    }
}
