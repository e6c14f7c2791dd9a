/*
 * Serializable request body naming one config by ID, scoped to a business ID.
 */
package com.seldaro.core.feature.appbuild.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAppBuildConfigRequest(
  val id: String,
  val businessId: String
)
