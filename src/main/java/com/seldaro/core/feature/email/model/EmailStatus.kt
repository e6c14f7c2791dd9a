/*
 * States an EmailLog can hold; EmailLog defaults to QUEUED.
 */
package com.seldaro.core.feature.email.model

import kotlinx.serialization.Serializable

@Serializable
enum class EmailStatus {
    QUEUED,
    SENT,
    FAILED,
    DELIVERED,
    BOUNCED
}
