/*
 * Lists popup triggers, each carrying a string value identical to its constant name.
 */
package com.seldaro.core.feature.promotion.model

import kotlinx.serialization.Serializable

@Serializable
enum class PopupTriggerType(val value: String) {
    ON_LOAD("ON_LOAD"),
    ON_EXIT("ON_EXIT"),
    AFTER_SCROLL("AFTER_SCROLL"),
    AFTER_TIME("AFTER_TIME")
}
