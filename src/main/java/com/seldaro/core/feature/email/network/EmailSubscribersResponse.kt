/*
 * Decodes a reply holding email subscribers; absent fields fall back to empty strings and an empty
 * list.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailSubscriber
import kotlinx.serialization.Serializable

@Serializable
data class EmailSubscribersResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<EmailSubscriber> = emptyList()
)
