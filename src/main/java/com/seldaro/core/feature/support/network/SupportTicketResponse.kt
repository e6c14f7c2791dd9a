/*
 * Decoded reply envelope carrying at most one support ticket as its payload.
 */
package com.seldaro.core.feature.support.network

import com.seldaro.core.feature.support.model.SupportTicket
import kotlinx.serialization.Serializable

/**
 * A missing payload key decodes to null rather than raising an error.
 */
@Serializable
data class SupportTicketResponse(
    val status: String = "",
    val message: String = "",
    val payload: SupportTicket? = null
)
