/*
 * Serializable update-check reply; storeUrl and message may be null, while minimumVersion is
 * always present.
 */
package com.seldaro.core.forceupdate

import kotlinx.serialization.Serializable

@Serializable
data class ForceUpdateCheckResponse(
    val mustUpdate: Boolean,
    val minimumVersion: String,
    val storeUrl: String?,
    val message: String?,
)
