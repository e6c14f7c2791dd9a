/*
 * Defines the closed set of events a call emits. Each is a data class carrying the session,
 * participant or track ids it concerns, so a when over CallEvent can be exhaustive without an else
 * branch.
 */
package com.seldaro.communication.call.client

public sealed class CallEvent {
    public data class Joined(val sessionId: String) : CallEvent()
    public data class Left(val sessionId: String, val reason: LeaveReason) : CallEvent()
    public data class ParticipantJoined(val participantId: String) : CallEvent()
    public data class ParticipantLeft(val participantId: String) : CallEvent()
    public data class RemoteTrackPublished(
        val trackId: String,
        val participantId: String,
        val kind: TrackKind,
    ) : CallEvent()
    public data class RemoteTrackUnpublished(val trackId: String, val participantId: String) : CallEvent()
    public data class ConnectionStateChanged(val state: CallConnectionState) : CallEvent()
    /**
     * Errors arrive as a string code and message, not as an exception.
     */
    public data class Error(val code: String, val message: String) : CallEvent()
}
