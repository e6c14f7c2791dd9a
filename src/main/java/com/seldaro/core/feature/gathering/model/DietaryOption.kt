/*
 * Serializable dietary choices; VEG and NON_VEG use longer serial names, and the rest serialize
 * under their own constant names.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DietaryOption {
    @SerialName("VEGETARIAN") VEG,
    @SerialName("NON_VEGETARIAN") NON_VEG,
    JAIN, VEGAN, HALAL, GLUTEN_FREE, KOSHER
}
