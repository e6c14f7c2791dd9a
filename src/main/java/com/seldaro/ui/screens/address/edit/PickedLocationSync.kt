package com.seldaro.ui.screens.address.edit

import androidx.compose.runtime.MutableState

import com.seldaro.commerce.feature.address.viewModel.AddressViewModel
import com.seldaro.core.feature.address.model.Address

// Hands the address's saved location to the view model when it has coordinates.
internal class PickedLocationSync(
    private val address: MutableState<Address?>,
    private val viewModel: AddressViewModel
) {
    operator fun invoke() {
        // A null address, null location or empty coordinate list leaves the picked location
        // unchanged.
        if (address.value?.location?.coordinates?.isNotEmpty() == true) {
            viewModel.setPickedLocation(address.value?.location)
        }
    }
}
