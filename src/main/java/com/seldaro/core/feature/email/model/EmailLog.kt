/*
 * Serializable record of one email send, with every field defaulted so decoding tolerates missing
 * keys.
 */
package com.seldaro.core.feature.email.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * A new log starts as QUEUED; optional fields stay null until known.
 */
@Serializable
data class EmailLog(
    val to: String = "",
    val subject: String = "",
    val templateName: String? = null,
    val status: EmailStatus = EmailStatus.QUEUED,
    val provider: String = "",
    val messageId: String? = null,
    val businessId: String? = null,
    val userId: String? = null,
    val errorMessage: String? = null
) : BaseDataClass()
