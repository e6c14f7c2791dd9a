/*
 * Models the serialized reply to a transaction verification request.
 */
package com.seldaro.core.feature.transaction.network

import com.seldaro.core.feature.transaction.model.Transaction
import kotlinx.serialization.Serializable

/**
 * This has the same shape and defaults as UpdateTransactionResponse, and a missing payload decodes
 * to null.
 */
@Serializable
data class VerifyTransactionResponse(
	val status: String = "",
	val message: String = "",
	val payload: Transaction? = null
)
