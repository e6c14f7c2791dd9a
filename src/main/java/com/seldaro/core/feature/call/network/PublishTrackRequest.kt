/*
 * Serializable body holding an SDP and an action; the other three fields default to empty when
 * absent.
 */
package com.seldaro.core.feature.call.network

import kotlinx.serialization.Serializable

@Serializable
data class PublishTrackRequest(
    val sdp: String,
    val action: String,
    val trackName: String = "",
    val kind: String = "",
    val remoteSessionId: String = ""
)
