/*
 * Serializable request body that carries a single userId field.
 */
package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

@Serializable
data class ProgramStatsRequest(
  val userId: String = "",
)
