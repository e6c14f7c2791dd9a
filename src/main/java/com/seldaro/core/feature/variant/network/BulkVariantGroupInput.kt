package com.seldaro.core.feature.variant.network

import kotlinx.serialization.Serializable

/** One variant group's name plus its values. */
@Serializable
data class BulkVariantGroupInput(
    val name: String = "",
    val values: List<String> = emptyList(),
)
