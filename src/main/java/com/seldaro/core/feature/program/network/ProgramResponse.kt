/*
 * Serializable reply wrapper; every field has a default, so absent keys still decode, leaving
 * payload null.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.Program
import kotlinx.serialization.Serializable

@Serializable
data class ProgramResponse(
  val status: String = "",
  val message: String = "",
  val event: String = "",
  val payload: Program? = null,
)
