/*
 * Describes one business type as a serializable data record that extends BaseDataClass.
 */
package com.seldaro.core.feature.businessType.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property defaults to an empty string or zero, so kotlinx.serialization treats each key as
 * optional when decoding.
 */
@Serializable
data class BusinessType(
    val masterBusinessId: String = "",
    val name: String = "",
    val type: Int = 0,
    val description: String = "",
    val image: String = "",
    val businessTypeId: Int = 0,
    val kind: String = "",
    val slug: String = "",
) : BaseDataClass()
