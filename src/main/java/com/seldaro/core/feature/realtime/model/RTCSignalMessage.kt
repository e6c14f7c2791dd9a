package com.seldaro.core.feature.realtime.model

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.serialization.Serializable

/**
 * Represents signaling messages exchanged between two devices over RTC.
 */
@Serializable
data class RTCSignalMessage @OptIn(ExperimentalTime::class) constructor(
    /**
     * Type of signal.
     */
    val type: String,

    /**
     * Device ID of the sender.
     */
    val fromDeviceId: String,

    /**
     * Device ID of the receiver.
     */
    val toDeviceId: String,

    /**
     * User ID of the sender (optional).
     */
    val fromUserId: String? = null,

    /**
     * User ID of the receiver (optional).
     */
    val toUserId: String? = null,

    /**
     * SDP (Session Description Protocol) payload.
     */
    val sdp: String? = null,

    /**
     * ICE candidate as a string.
     */
    val candidate: String? = null,

    /**
     * Timestamp (ms since epoch) when message was created.
     */
    val timestamp: Long = Clock.System.now().toEpochMilliseconds()
)
