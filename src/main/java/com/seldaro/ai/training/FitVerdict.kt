/*
 * Four-valued enum whose JSON form is the lowercase snake_case name on each constant, not the
 * Kotlin constant name.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FitVerdict {
    @SerialName("fits") FITS,
    @SerialName("tight") TIGHT,
    @SerialName("does_not_fit") DOES_NOT_FIT,
    @SerialName("unknown") UNKNOWN,
}
