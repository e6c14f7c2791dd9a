/*
 * Carries the single transaction id that is serialized for a verification call.
 */
package com.seldaro.core.feature.transaction.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifyTransactionRequest(
	val transactionId: String
)
