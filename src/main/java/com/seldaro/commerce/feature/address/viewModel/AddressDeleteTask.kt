/*
 * Deletes one address of the signed-in user over the network, holding the model in its loading
 * state until the reply arrives. On success it drops that address from the repository's full list
 * inside the model's scope and reports true; on any other reply it logs and reports false. Both
 * paths end with a user alert.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.core.feature.address.network.DeleteAddressRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal class AddressDeleteTask(
    private val addressId: String,
    private val model: AddressViewModel,
    private val callback: (Boolean) -> Unit,
) {
    fun run() {
        val request = DeleteAddressRequest(this.addressId, AuthHandler.shared().userId)
        model.startLoading()

        AddressNetwork.shared().delete(request) { response ->
            model.stopLoading()
            // A null response counts as failure, as does any status other than exactly "Success".
            if (response?.status == "Success") {
                model.scope.launch {
                    val list =
                        model.repository.allAddress.value.filter { it.id != addressId }
                    model.repository.emitAllAddressState(list)
                }
                // The launched list update may not have run yet when this callback fires.
                callback(true)
                AlertHandler.shared().showSuccessAlert("Done!", "Address deleted successfully")
            } else {
                SeldaroLogger.e("AddressViewModel", "delete: null response or failed status")
                callback(false)
                AlertHandler.shared().showAlert(
                    "Oops!",
                    "Something went wrong, please try after some time"
                )
            }
        }
    }
}
