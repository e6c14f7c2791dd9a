/*
 * Holds the fields for creating a bank account as a kotlinx-serializable body whose JSON keys
 * match the property names.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only businessId, accountId and bankName must be supplied; the other fields default to empty
 * text, or to INR for currency.
 */
@Serializable
data class CreateBankAccountRequest(
    @SerialName("businessId")
    val businessId: String,
    @SerialName("accountId")
    val accountId: String,
    @SerialName("bankName")
    val bankName: String,
    @SerialName("branch")
    val branch: String = "",
    @SerialName("accountNumber")
    val accountNumber: String = "",
    @SerialName("ifscCode")
    val ifscCode: String = "",
    @SerialName("currency")
    val currency: String = "INR"
)
