/*
 * Serializable status-update reply; missing status or message fields decode as empty strings.
 */
package com.seldaro.core.feature.appbuild.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateBuildStatusResponse(
    val status: String = "",
    val message: String = "",
)
