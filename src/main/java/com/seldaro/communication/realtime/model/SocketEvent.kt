/*
 * Holds the string event names used by the realtime socket. They are grouped for messaging,
 * typing, presence, calls, WebRTC signalling and contact sync. Each value is spelled exactly like
 * its constant's identifier.
 */
package com.seldaro.communication.realtime.model

/** Socket event names. */
object SocketEvent {
    const val NEW_MESSAGE = "NEW_MESSAGE"
    const val MESSAGE_DELIVERED = "MESSAGE_DELIVERED"
    const val MESSAGE_READ = "MESSAGE_READ"
    const val TYPING = "TYPING"
    const val TYPING_STOPPED = "TYPING_STOPPED"
    const val MESSAGE_DELETED = "MESSAGE_DELETED"
    /**
     * Presence uses two separate names, one for online and one for offline, rather than a single
     * event with a status.
     */
    const val PRESENCE_ONLINE = "PRESENCE_ONLINE"
    const val PRESENCE_OFFLINE = "PRESENCE_OFFLINE"

    // Calling
    const val CALL_RINGING = "CALL_RINGING"
    const val CALL_INCOMING = "CALL_INCOMING"
    const val CALL_ANSWERED = "CALL_ANSWERED"
    const val CALL_DECLINED = "CALL_DECLINED"
    const val CALL_ENDED = "CALL_ENDED"
    const val CALL_PARTICIPANT_JOINED = "CALL_PARTICIPANT_JOINED"
    const val CALL_PARTICIPANT_LEFT = "CALL_PARTICIPANT_LEFT"
    const val CALL_TRACK_PUBLISHED = "CALL_TRACK_PUBLISHED"
    const val CALL_TRACK_UNPUBLISHED = "CALL_TRACK_UNPUBLISHED"

    // WebRTC
    const val WEBRTC_OFFER = "WEBRTC_OFFER"
    const val WEBRTC_ANSWER = "WEBRTC_ANSWER"
    const val WEBRTC_ICE_CANDIDATE = "WEBRTC_ICE_CANDIDATE"

    // Other
    const val CONTACT_SYNCED = "CONTACT_SYNCED"
}
