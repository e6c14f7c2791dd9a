/*
 * Delete result; a missing status or message field decodes as an empty string.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteWalletResponse(
    val status: String = "",
    val message: String = ""
)
