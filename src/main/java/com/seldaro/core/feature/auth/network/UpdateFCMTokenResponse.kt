/*
 * Kotlinx-serializable reply whose fields all default to empty strings, so JSON without those keys
 * still decodes.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFCMTokenResponse(
    val status:String ="",
    val message:String ="",
    val event:String = ""
)
