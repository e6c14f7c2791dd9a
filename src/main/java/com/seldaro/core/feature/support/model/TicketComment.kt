/*
 * Serializable comment record linked to a ticket by its id.
 */
package com.seldaro.core.feature.support.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so the class can be built with no arguments.
 */
@Serializable
data class TicketComment(
    val ticketId: String = "",
    val authorId: String = "",
    val authorName: String = "",
    val body: String = "",
    val isInternal: Boolean = false,
    val attachments: List<String> = emptyList()
) : BaseDataClass()
