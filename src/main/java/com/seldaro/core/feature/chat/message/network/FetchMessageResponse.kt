/*
 * Serializable response holding status, message, event and a list of Message payloads; every field
 * has a default, so keys missing from the input decode to empty strings or an empty list.
 */
package com.seldaro.core.feature.chat.message.network

import com.seldaro.core.feature.chat.message.model.Message
import kotlinx.serialization.Serializable

@Serializable
data class FetchMessageResponse(
    val status: String = "",
    val message: String = "",
    val event:String = "",
    val payload: List<Message> = emptyList()
)
