/*
 * Holds the address-screen labels and button text, each with an English default.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization accepts input missing any of these
 * keys and uses the default text for them.
 */
@Serializable
data class AddressLocalization(
    val addressTitle: String = "Address",
    val createNewAddressButton: String = "Create New Address",
    val createNewAddress: String = "Create New Address",
    val houseNumber: String = "House Number",
    val blockAreaVillageLocality: String = "Block Area Village Locality",
    val landmark: String = "Landmark",
    val pincodeZipcode: String = "Pincode/Zipcode",
    val city: String = "City",
    val state: String = "State",
    val saveButton: String = "Save",
)
