package com.seldaro.communication.call.network

import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.EndCallResponse
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallResponse
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallResponse

/**
 * Responses arrive through onResult rather than as return values; nothing here promises the
 * callback runs once per request.
 */
interface ICallNetwork {
    suspend fun retrieve(request: FetchCallRequest, onResult: (FetchCallResponse) -> Unit)

    suspend fun initiateCall(
        request: InitiateCallRequest,
        onResult: (InitiateCallResponse) -> Unit
    )

    suspend fun endCall(
        request: EndCallRequest,
        onResult: (EndCallResponse) -> Unit
    )
}
