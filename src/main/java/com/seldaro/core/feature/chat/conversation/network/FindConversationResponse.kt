/*
 * Holds a decoded reply with status, event, an optional message and an optional Customer payload.
 */
package com.seldaro.core.feature.chat.conversation.network

import com.seldaro.core.feature.customer.model.Customer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes.
 */
@Serializable
internal data class FindConversationResponse(
    val status: String = "",
    val message: String? = null,
    val event: String = "",
    val payload: Customer? = null
)
