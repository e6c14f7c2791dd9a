/*
 * Holds a send-email reply; absent fields decode to empty strings, and logId to null.
 */
package com.seldaro.core.feature.email.network

import kotlinx.serialization.Serializable

@Serializable
data class SendEmailResponse(
    val status: String = "",
    val message: String = "",
    val logId: String? = null,
)
