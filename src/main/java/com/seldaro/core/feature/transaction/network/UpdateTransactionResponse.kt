/*
 * Models the serialized reply to a transaction update, holding a status, a message and the
 * transaction.
 */
package com.seldaro.core.feature.transaction.network

import com.seldaro.core.feature.transaction.model.Transaction
import kotlinx.serialization.Serializable

/**
 * Fields missing from the reply decode to these defaults, so payload is null when no transaction
 * comes back.
 */
@Serializable
data class UpdateTransactionResponse(
	val status: String = "",
	val message: String = "",
	val payload: Transaction? = null
)
