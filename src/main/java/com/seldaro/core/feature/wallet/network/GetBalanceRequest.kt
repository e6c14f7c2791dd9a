/*
 * Serializable request body that names the wallet whose balance is requested.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

@Serializable
data class GetBalanceRequest(val walletId: String)
