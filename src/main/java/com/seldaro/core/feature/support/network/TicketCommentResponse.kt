/*
 * Serializable envelope for one ticket comment; missing keys decode to defaults, so payload may be
 * null.
 */
package com.seldaro.core.feature.support.network

import com.seldaro.core.feature.support.model.TicketComment
import kotlinx.serialization.Serializable

@Serializable
data class TicketCommentResponse(
    val status: String = "",
    val message: String = "",
    val payload: TicketComment? = null
)
