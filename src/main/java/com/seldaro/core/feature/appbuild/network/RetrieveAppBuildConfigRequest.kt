/*
 * Serializable request naming the business and optional store whose app build config is fetched.
 */
package com.seldaro.core.feature.appbuild.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAppBuildConfigRequest(
    val businessId: String,
    val storeId: String = ""
)
