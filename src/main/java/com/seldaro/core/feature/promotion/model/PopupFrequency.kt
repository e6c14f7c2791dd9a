/*
 * Lists how often a popup may show, each with a matching string value.
 */
package com.seldaro.core.feature.promotion.model

import kotlinx.serialization.Serializable

@Serializable
enum class PopupFrequency(val value: String) {
    ONCE("ONCE"),
    EVERY_SESSION("EVERY_SESSION"),
    DAILY("DAILY"),
    WEEKLY("WEEKLY")
}
