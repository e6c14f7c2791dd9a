/*
 * Serializable name-value pair for one variant option; defaults make both keys optional when
 * decoding.
 */
package com.seldaro.core.feature.variant.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VariantOption(

    @SerialName("name")
    val name: String = "",

    @SerialName("value")
    val value: String = ""
)
