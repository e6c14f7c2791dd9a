/*
 * Decodes a single-subscriber reply; payload stays null when the reply has no subscriber key.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailSubscriber
import kotlinx.serialization.Serializable

@Serializable
data class EmailSubscriberResponse (
    val status: String = "",
    val message: String = "",
    val payload: EmailSubscriber? = null
)
