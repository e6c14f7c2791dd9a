// Stand-in for org.webrtc (Google WebRTC, an Android AAR with a native library that no JVM package serves).
// No real WebRTC here: no device, camera or peer can be had, so no peer connection is ever made.
// Only the members called by com.seldaro.mesh and com.seldaro.communication are declared.

package org.webrtc;

import java.util.List;

public class PeerConnection {
    /**
     * Each policy enum here keeps a single constant, while the real library offers more choices,
     * such as the balanced bundle policy or RSA keys.
     */
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum KeyType { ECDSA }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        private final List<String> urls;
        private final String username;
        private final String password;

        private IceServer(List<String> urls, String username, String password) {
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

            private Builder(List<String> urls) {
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

    public static class RTCConfiguration {
        private final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    // No peer connection is ever created by the stand-in factory, so these are never reached.
    private PeerConnection() {
    }

    /**
     * Every peer operation below throws this exception, where the real library works through its
     * native code and reports results to the observer; close and dispose do nothing instead.
     */
    private static UnsupportedOperationException none() {
        return new UnsupportedOperationException("WebRTC stand-in: no peer connection");
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        throw none();
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        throw none();
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        throw none();
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        throw none();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        throw none();
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        throw none();
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        throw none();
    }

    public List<RtpTransceiver> getTransceivers() {
        throw none();
    }

    public SignalingState signalingState() {
        throw none();
    }

    public void close() {
    }

    public void dispose() {
    }
}
