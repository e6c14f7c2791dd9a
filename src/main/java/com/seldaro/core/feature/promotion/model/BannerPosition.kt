/*
 * Lists banner placements, each paired with a string value equal to its name.
 */
package com.seldaro.core.feature.promotion.model

import kotlinx.serialization.Serializable

@Serializable
enum class BannerPosition(val value: String) {
    TOP("TOP"),
    BOTTOM("BOTTOM"),
    POPUP("POPUP"),
    SLIDER("SLIDER")
}
