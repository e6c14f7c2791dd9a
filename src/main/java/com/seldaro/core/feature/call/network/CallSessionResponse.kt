/*
 * Holds a serialized call-session reply; absent fields decode to empty strings or a null session.
 */
package com.seldaro.core.feature.call.network

import com.seldaro.core.feature.call.model.CallSession
import kotlinx.serialization.Serializable

@Serializable
data class CallSessionResponse(
    val status: String = "",
    val message: String = "",
    val payload: CallSession? = null
)
