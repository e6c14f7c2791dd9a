package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.core.feature.address.network.RetrieveAddressRequest
import com.seldaro.core.log.SeldaroLogger

/**
 * Loads all addresses belonging to [businessId] from the backend and hands the result to
 * [AddressViewModel.onBusinessAddressesFetched] together with [callback].
 *
 * A missing response or payload is logged and still passed on.
 */
internal suspend fun AddressViewModel.retrieveBusinessAddressFromNetwork(
    businessId: String,
    callback  : () -> Unit,
){

    // Request scoped to the business only; the other fields are left empty.
    val request = RetrieveAddressRequest(
        businessId,
        "",
        "",
    )

    // Start the progress indicator; the response callback stops it.
    startLoading()

    val network = AddressNetwork.shared()
    // stopLoading sits inside the response block, so the indicator stays on until the request
    // answers.
    network.retrieve(request) {
        stopLoading()                       // Clear progress indicator unconditionally.
        // A null response and a null payload are logged alike.
        if (it?.payload == null) {
            SeldaroLogger.e("AddressViewModel", "retrieveBusinessAddress: null response or payload")
        }
        // Called even when the payload is null, so the handler decides what a missing list means.
        onBusinessAddressesFetched(
            businessId  = businessId,
            payload     = it?.payload,
            callback    = callback,
        )
    }
}
