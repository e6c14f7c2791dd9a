package com.seldaro.core.feature.program.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * A milestone inside a program: at [thresholdPercent] the [capability] is unlocked.
 */
@Serializable
data class ProgramUnlock(
    val appId: String = "",
    val programId: String = "",
    val thresholdPercent: Int = 0,
    val capability: String = "",
    val isDeleted: Int = 0
) : BaseDataClass()
