/*
 * Describes a feature flag as a kotlinx-serializable value whose fields all have defaults, so
 * input that lacks any of them still decodes.
 */
package com.seldaro.core.feature.experiment.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class FeatureFlag(
    val businessId: String = "",
    val key: String = "",
    val name: String = "",
    val description: String = "",
    val isEnabled: Boolean = false,
    val rolloutPercentage: Double = 0.0,
    val targetUsers: List<String> = emptyList(),
    val conditions: String = "",
) : BaseDataClass()
