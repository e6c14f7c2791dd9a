/*
 * Serializable request body that names the wallet to delete by its ID.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteWalletRequest(val walletId: String)
