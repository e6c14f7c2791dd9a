/*
 * Serializable record naming a parent business, its subsidiary business ids, a consolidation
 * method string and a map of ownership percentages.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so the type can be built with no arguments.
 */
@Serializable
data class ConsolidationGroup(
    val businessId: String = "",
    val name: String = "",
    val parentBusinessId: String = "",
    val subsidiaryBusinessIds: List<String> = emptyList(),
    val method: String = "FULL",
    val ownershipPercentage: Map<String, Double> = emptyMap(),
    val isActive: Boolean = true
) : BaseDataClass()
