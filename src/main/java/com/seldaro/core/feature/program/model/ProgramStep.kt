package com.seldaro.core.feature.program.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/** A single step inside a program, positioned by [offsetValue] in [offsetUnit]. */
@Serializable
data class ProgramStep(
  val appId: String = "",
  val programId: String = "",
  val order: Int = 0,
  val title: String = "",
  val body: String = "",
  val offsetValue: Int = 0,
  val offsetUnit: String = "DAYS",
  val proofRequired: Boolean = false,
  val proofTypes: List<String> = emptyList(),
  val isDeleted: Int = 0
) : BaseDataClass()
