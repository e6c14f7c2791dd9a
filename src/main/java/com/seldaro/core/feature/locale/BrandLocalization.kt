/*
 * Holds brand-related UI strings as a serializable data class; kotlinx.serialization fills any
 * field missing from decoded input with its English default.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

@Serializable
data class BrandLocalization(
    val brandTitle: String = "Brand",
    val brandCreate: String = "Create Brand",
    val brandNamePlaceholder: String = "Brand Name",
    val brandUpdateName : String = "Name",
    val brandName : String = "Name",
    val brandUpdateAlertTitle : String = "Error !!",
    val brandUpdateAlertMessage : String  = "Please enter valid input",
)
