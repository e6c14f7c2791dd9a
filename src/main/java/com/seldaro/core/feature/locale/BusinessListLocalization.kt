/*
 * Holds the business list text labels as one serializable value, with every field defaulting to an
 * English string.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Because each property has a default, kotlinx.serialization treats each key as optional on
 * decoding, so a missing key falls back to its English text and an empty object yields all
 * defaults.
 */
@Serializable
data class BusinessListLocalization(
    val title: String = "Business List",
    val selectBusiness: String = "Select Type of Store",
    val nameOfTheBusiness: String = "Name Of The Business",
    val status: String = "Status",
    val mobile: String = "Mobile Number",
    val enterPinCode: String = "Enter Pin Code",
    val enterCity: String = "Enter City",
    val state: String = "State",
    val localityAreaStreet: String = "Locality/Area/Street",
    val flatnoBuildingName: String = "Flat No./Building Name",
    val landmark: String = "Landmark",
    val noteOne: String = "Note Line One",
    val noteTwo: String = "Note Line Two",
)
