/*
 * Serializable reply whose status and message default to empty strings, with a nullable payload
 * list whose Wallet entries may also be null.
 */
package com.seldaro.core.feature.wallet.network

import com.seldaro.core.feature.wallet.model.Wallet
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAllWalletResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Wallet?>? = null,
)
