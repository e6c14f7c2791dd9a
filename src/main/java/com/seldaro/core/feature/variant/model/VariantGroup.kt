/*
 * Models a product's named variant group, with its values and position, for serialization.
 */
package com.seldaro.core.feature.variant.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any key is missing.
 */
@Serializable
data class VariantGroup(
    @SerialName("productId")
    val productId: String = "",
    @SerialName("name")
    val name: String = "",
    @SerialName("values")
    val values: List<String> = listOf(),
    @SerialName("position")
    val position: Int = 0
) : BaseDataClass()
