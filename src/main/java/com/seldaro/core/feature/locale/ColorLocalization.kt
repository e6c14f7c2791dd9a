/*
 * Holds the user-facing text for color screens, with English defaults that kotlinx.serialization
 * falls back to whenever decoded input omits a key.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

@Serializable
data class ColorLocalization(
    val colorTitle: String = "Color",
    val colorCreate: String = "Create Color",
    val colorNamePlaceholder: String = "Color Name",
    val colorUpdateName: String = "Name",
    val colorName: String = "Name",
    val colorUpdateAlertTitle: String = "Error !!",
    val colorUpdateAlertMessage: String = "Please enter valid input",
)
