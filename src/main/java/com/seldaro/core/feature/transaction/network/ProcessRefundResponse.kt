/*
 * Serializable refund result whose fields all have defaults, so absent keys still decode; payload
 * is null when no Transaction is sent.
 */
package com.seldaro.core.feature.transaction.network

import com.seldaro.core.feature.transaction.model.Transaction
import kotlinx.serialization.Serializable

@Serializable
data class ProcessRefundResponse(
    val status: String = "",
    val message: String = "",
    val payload: Transaction? = null,
)
