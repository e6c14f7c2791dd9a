/*
 * Looks up pin codes that match a given value within the app's configured country code and hands
 * the results to a callback. The network reply is handled in a coroutine launched in the model's
 * scope, so the callback runs there.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.core.app.AppConfig
import com.seldaro.core.feature.address.network.FindZipCodeRequest
import com.seldaro.core.feature.address.network.PinCode
import kotlinx.coroutines.launch

internal class ZipCodeLookup(
    private val value: String,
    private val model: AddressViewModel,
    private val callback: (List<PinCode>) -> Unit,
) {
    fun run() {
        val request = FindZipCodeRequest(this.value, AppConfig.shared().countryCode)

        AddressNetwork.shared().findPinCode(request) { response ->
            model.scope.launch {
                val list = response?.payload
                // A null response, a null payload or an empty payload all give the callback an
                // empty list, so it never receives null.
                if (list.isNullOrEmpty()) {
                    callback(mutableListOf())
                } else {
                    callback(list)
                }
            }
        }
    }
}
