/*
 * Carries a pre-order operation's status and message; absent fields decode as empty strings.
 */
package com.seldaro.core.feature.preorder.network

import kotlinx.serialization.Serializable

@Serializable
data class PreOrderOperationResponse(
    val status: String = "",
    val message: String = ""
)
