/*
 * Declares the call network operations in two styles: callback methods that pass a nullable
 * response, and suspend methods that return a Result. Besides fetching, starting and ending calls,
 * it covers media session work: opening a session in a room, subscribing to a remote track,
 * renegotiating, and stopping a track.
 */
package com.seldaro.communication.call.network

import com.seldaro.core.feature.call.model.CallSession
import com.seldaro.core.feature.call.network.TrackNegotiationPayload
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.EndCallResponse
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallResponse
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallResponse

interface ICallNetwork {
    suspend fun retrieve(request: FetchCallRequest, onResult: (FetchCallResponse?) -> Unit)

    suspend fun initiateCall(
        request: InitiateCallRequest?,
        onResult: (InitiateCallResponse?) -> Unit
    )

    suspend fun endCall(
        request: EndCallRequest,
        onResult: (EndCallResponse?) -> Unit
    )

    /**
     * This overload takes a non-null request and returns a Result, while the callback overload
     * also accepts a null request.
     */
    suspend fun initiateCall(request: InitiateCallRequest): Result<InitiateCallResponse?>

    suspend fun endCallAsync(request: EndCallRequest): Result<EndCallResponse>

    suspend fun retrieveAsync(request: FetchCallRequest): Result<FetchCallResponse>

    /** Opens a media session in the call room [roomId]. */
    suspend fun createSession(roomId: String): Result<CallSession>

    /**
     * Pairs the local session with the named track of remoteSessionId, sending an SDP and
     * returning the negotiation payload.
     */
    suspend fun subscribeTrack(
        sessionId: String,
        remoteSessionId: String,
        trackName: String,
        sdp: String
    ): Result<TrackNegotiationPayload>

    suspend fun renegotiate(sessionId: String, sdp: String): Result<Unit>

    suspend fun stopTrack(sessionId: String, trackId: String): Result<Unit>
}
