/*
 * Models a serialized reply with status, message and event text, plus an optional account.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Account
import kotlinx.serialization.Serializable

/**
 * A reply without a payload field still decodes, leaving payload null by default.
 */
@Serializable
data class AccountResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: Account? = null
)
