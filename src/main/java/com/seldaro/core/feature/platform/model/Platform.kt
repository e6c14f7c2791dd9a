/*
 * Serializable platform record; all fields default, so partial input decodes.
 */
package com.seldaro.core.feature.platform.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class Platform(
    val name: String = "",
    val domain: String = "",
    val countryCode: String = "",
    val currency: String = "",
    val isActive: Boolean = true
): BaseDataClass()
