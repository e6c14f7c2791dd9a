/*
 * Decodes an email-log reply; defaults let missing status, message or payload keys still parse.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailLog
import kotlinx.serialization.Serializable

@Serializable
data class EmailLogsResponse (
    val status: String = "",
    val message: String = "",
    val payload: List<EmailLog> = listOf()
)
