/*
 * Holds the English text for discount screens, and decoding a locale payload replaces only the
 * keys it contains, leaving the others at these defaults.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

@Serializable
data class DiscountLocalization(
    val discountTitle: String = "Discount",
    val discountCreate: String = "Create Discount",
    val discountNamePlaceholder: String = "Discount Name",
    val discountUpdateName: String = "Name",
    val discountName: String = "Name",
    val discountUpdateAlertTitle: String = "Error !!",
    val discountUpdateAlertMessage: String = "Please enter valid input"
)
