/*
 * Holds the draft, edit and primary state of user and business addresses and sends their create,
 * retrieve and update calls to the network. All state lives in the shared AddressRepository as
 * StateFlows, which this view model exposes read-only and changes only through the repository's
 * emit methods, each launched on scope. Field setters read the current draft, copy one field and
 * emit the result. The network methods snapshot the draft, wrap the call in startLoading and
 * stopLoading, and report through alerts and callbacks. The primary address is also kept as JSON
 * in UserDefaults under the key PrimaryAddress.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.address.handler.AddressHandler
import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.feature.address.model.LocationCoordinate
import com.seldaro.core.feature.address.network.CreateAddressRequest
import com.seldaro.core.feature.address.network.PinCode
import com.seldaro.core.feature.address.network.RetrieveAddressRequest
import com.seldaro.core.feature.address.network.UpdateAddressRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.store.UserDefaults
import com.seldaro.storage.table.address.AddressDatabaseTable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class AddressViewModel : AppViewModel() {

    /**
     * Resolved once, when the view model is built, from the Koin root scope with no qualifier or
     * parameters, so a missing AddressRepository definition fails at construction.
     */
    internal val repository: AddressRepository =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get(AddressRepository::class, null, null)

    val allAddress: StateFlow<List<Address>>
        get() = repository.allAddress

    val selectedBannerAddress: StateFlow<Address>
        get() = repository.selectedBannerAddress

    val primaryAddress: StateFlow<Address>
        get() = repository.primaryAddress

    val primaryAddressEditing: StateFlow<Address>
        get() = repository.primaryAddressEditing

    val newAddress: StateFlow<Address>
        get() = repository.newAddress

    val editAddress: StateFlow<Address>
        get() = repository.editAddress

    val pickedLocation: StateFlow<LocationCoordinate?>
        get() = repository.pickedLocation

    fun setNewAddress(address: Address) {
        scope.launch {
            repository.emitNewAddressState(address)
        }
    }

    fun setEditAddress(address: Address) {
        scope.launch {
            repository.emitEditAddressState(address)
        }
    }

    /**
     * Clears the draft's location to a default LocationCoordinate and only then publishes the
     * picked coordinate, as a separate state.
     */
    fun setPickedLocation(locationCoordinate: LocationCoordinate?) {
        scope.launch {
            var newAddress = newAddress.value
            newAddress = newAddress.copy(location = LocationCoordinate())
            repository.emitNewAddressState(newAddress)
            repository.emitPickedLocationState(locationCoordinate)
        }
    }

    fun setHouseNumberForNewAddress(value: String) {
        // Like the other draft setters, this reads newAddress when the coroutine runs, not when
        // the method is called, so the change is applied to whatever draft is current at that
        // moment.
        scope.launch {
            var address = newAddress.value
            address = address.copy(house = value)
            repository.emitNewAddressState(address)
        }
    }

    fun setFlatNumberForNewAddress(value: String) {
        scope.launch {
            var address = newAddress.value
            address = address.copy(flatNumber = value)
            repository.emitNewAddressState(address)
        }
    }

    fun setFloorForNewAddress(value: String) {
        scope.launch {
            var address = newAddress.value
            address = address.copy(floor = value)
            repository.emitNewAddressState(address)
        }
    }

    fun setAreaForNewAddress(value: String) {
        scope.launch {
            var address = newAddress.value
            address = address.copy(area = value)
            repository.emitNewAddressState(address)
        }
    }

    fun setLandmarkForNewAddress(value: String) {
        scope.launch {
            var address = newAddress.value
            address = address.copy(landMark = value)
            repository.emitNewAddressState(address)
        }
    }

    fun setPinCodeForNewAddress(value: String) {
        scope.launch {
            // Values that aren't valid numbers are ignored
            try {
                var address = newAddress.value
                // toLong throws on anything that is not a whole number, e.g. "560001" becomes
                // 560001L, while "56A" or an empty string throws and leaves the draft unchanged.
                address = address.copy(zipCode = value.toLong())
                repository.emitNewAddressState(address)
            } catch (e: Exception) {
                // The broad catch would also catch coroutine cancellation, so it is rethrown to
                // keep cancellation working.
                if (e is CancellationException) throw e
            }

        }
    }

    fun setCityForNewAddress(value: String) {
        scope.launch {
            var address = newAddress.value
            address = address.copy(city = value)
            repository.emitNewAddressState(address)
        }
    }

    fun setStateForNewAddress(value: String) {
        scope.launch {
            var address = newAddress.value
            address = address.copy(state = value)
            repository.emitNewAddressState(address)
        }
    }

    fun setMobileForNewAddress(value: String) {
        scope.launch {
            var address = newAddress.value
            address = address.copy(mobile = value)
            repository.emitNewAddressState(address)
        }
    }

    fun setDialCodeForNewAddress(value: String) {
        scope.launch {
            var address = newAddress.value
            address = address.copy(dialCode = value)
            repository.emitNewAddressState(address)
        }
    }

    fun setMobileForEditAddress(value: String) {
        scope.launch {
            var address = editAddress.value
            address = address.copy(mobile = value)
            // Each edit setter passes the copy through preserveBase against the current edit state
            // before emitting, and later edit setters follow the same steps.
            address = address.preserveBase(editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    fun setDialCodeForEditAddress(value: String) {
        scope.launch {
            var address = editAddress.value
            address = address.copy(dialCode = value)
            address = address.preserveBase(editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    fun setPrimaryAddressForCustomer() {
        // The chosen address goes into primary state only when its isPrimary flag is exactly 1;
        // any other value sends it into edit state. When selectPrimaryAddress returns null,
        // nothing is emitted.
        val selectedAddress = AddressHandler.shared().selectPrimaryAddress(allAddress.value)
        if (selectedAddress != null) {
            if (selectedAddress.isPrimary == 1) {
                scope.launch {
                    repository.emitPrimaryAddressState(selectedAddress)
                }
            } else {
                scope.launch {
                    repository.emitEditAddressState(selectedAddress)
                }
            }
        }

    }

    fun loadPrimaryAddress(callback: (Address?) -> Unit) {
        // An empty stored string counts as no saved primary address and gives callback(null).
        val primaryAddress = UserDefaults.shared().retrieve("PrimaryAddress")
        if (primaryAddress.length > 0) {
            val decodedAddress = jsonDecoder.decodeFromString<Address>(primaryAddress)
            scope.launch {
                repository.emitPrimaryAddressState(decodedAddress)
            }
            // The callback runs synchronously with the decoded address, so it can run before the
            // launched emission has updated primaryAddress.
            callback(decodedAddress)
        } else {
            callback(null)
        }
    }

    fun setPrimaryAddress(value: Address?, callback: () -> Unit = {}) {
        // A null value stores nothing, emits nothing and never calls the callback.
        if (value != null) {
            val encoded = jsonDecoder.encodeToString(value)
            // Persisted before the emission so that loadPrimaryAddress can restore it later.
            UserDefaults.shared().store("PrimaryAddress", encoded)
            scope.launch {
                repository.emitPrimaryAddressState(value)
                // The callback runs 50 ms after the emission, inside the same coroutine.
                delay(50)
                callback()
            }
        }
    }

    fun setPrimaryAddressZipCode(value: String) {
        // An empty string returns without launching anything, and a non-numeric one is dropped by
        // the catch below.
        if (value.length > 0) {
            scope.launch {
                // Values that aren't valid numbers are ignored
                try {
                    val address = primaryAddressEditing.value
                    repository.emitPrimaryAddressEditingState(address.copy(zipCode = value.toLong()))
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                }
            }

        }
    }

    fun create(callback: (Boolean) -> Unit = {}) {
        scope.launch {
            // The request is built from newAddress values read inside the coroutine, so a setter
            // launched earlier is reflected only if its emission has already happened.
            val addressRequest = CreateAddressRequest(
                userId = AuthHandler.shared().userId,
                name = newAddress.value.name,
                zipCode = newAddress.value.zipCode,
                country = newAddress.value.country,
                state = newAddress.value.state,
                city = newAddress.value.city,
                area = newAddress.value.area,
                landMark = newAddress.value.landMark,
                house = newAddress.value.house,
                flatNumber = newAddress.value.flatNumber,
                floor = newAddress.value.floor,
                mobile = newAddress.value.mobile,
                dialCode = newAddress.value.dialCode,
                location = newAddress.value.location
            )
            startLoading()
            AddressNetwork.shared().create(addressRequest) { response ->
                stopLoading()
                var status = false
                val message: String
                // Success is judged only by a non-empty payload id, and a null response or payload
                // counts as failure.
                if (response?.payload?.id.isNullOrEmpty()) {
                    SeldaroLogger.e("AddressViewModel", "create: null response or payload")
                    message = "Something went wrong, please try after some time"
                    // The callback gets false before the alert is shown.
                    callback(status)
                    AlertHandler.shared().showAlert("Oops!", message)

                } else {
                    status = true
                    message = "Address created successfully"
                    // The callback gets true before the saver coroutine runs, so the saved address
                    // may not be in local state yet when the caller reacts.
                    callback(status)
                    scope.launch {
                        // The saver is handed this view model and the returned payload, and runs
                        // in its own coroutine.
                        response?.payload?.let { CreatedAddressSaver(this@AddressViewModel, it).save() }
                    }
                    AlertHandler.shared().showAlert("Congrats!", message)

                }
            }
        }
    }

    fun createBusinessAddress() {
        scope.launch {
            // Same flow as create, but the request also carries the current business id, and the
            // caller gets no callback, so the outcome shows only through the alerts.
            val addressRequest = CreateAddressRequest(
                userId = AuthHandler.shared().userId,
                businessId = BusinessHandler.shared().myBusinessId,
                name = newAddress.value.name,
                zipCode = newAddress.value.zipCode,
                country = newAddress.value.country,
                state = newAddress.value.state,
                city = newAddress.value.city,
                area = newAddress.value.area,
                landMark = newAddress.value.landMark,
                house = newAddress.value.house,
                flatNumber = newAddress.value.flatNumber,
                floor = newAddress.value.floor,
                location = newAddress.value.location
            )
            startLoading()
            AddressNetwork.shared().create(addressRequest) { response ->
                stopLoading()
                val message: String
                // As in create, an empty or missing payload id is the only failure test.
                if (response?.payload?.id.isNullOrEmpty()) {
                    SeldaroLogger.e("AddressViewModel", "createBusinessAddress: null response or payload")
                    message = "Something went wrong, please try after some time"

                    AlertHandler.shared().showAlert("Oops!", message)

                } else {
                    message = "Address created successfully"
                    scope.launch {
                        // Only a non-null payload reaches the business saver.
                        response?.payload?.let { CreatedBusinessAddressSaver(this@AddressViewModel, it).save() }
                    }
                    AlertHandler.shared().showAlert("Congrats!", message)

                }
            }
        }

    }

    fun delete(addressId: String, callback: (Boolean) -> Unit = {}) {
        scope.launch {
            // Deletion, with its callback, is handed to AddressDeleteTask along with this view
            // model.
            AddressDeleteTask(addressId, this@AddressViewModel, callback).run()
        }
    }

    fun retrieve(callback: () -> Unit = {}) {
        // Starts the local table load in its own coroutine, so the stored list can be published
        // before the network reply arrives.
        loadAllAddressForUser()
        scope.launch {
            // Only the user id is sent, with businessId left empty.
            val addressRequest = RetrieveAddressRequest(
                businessId = "",
                userId = AuthHandler.shared().userId
            )
            startLoading()
            AddressNetwork.shared().retrieve(addressRequest) { response ->
                stopLoading()
                // A null payload is only logged and is still passed on, so emitFetchedAddresses
                // receives an empty list and the callback still goes through it.
                if (response?.payload == null) {
                    SeldaroLogger.e("AddressViewModel", "retrieve: null response or payload")
                }
                onAddressesFetched(response?.payload, callback)
            }
        }
    }

    /**
     * A null payload becomes an empty list, so emitFetchedAddresses always gets a list and the
     * callback is always handed on.
     */
    internal fun onAddressesFetched(payload: List<Address>?, callback: () -> Unit = {}) {
        scope.launch {
            emitFetchedAddresses(payload.orEmpty(), callback)
        }
    }

    fun findZipCode(value: String, callback: (List<PinCode>) -> Unit = {}) {
        // Refreshes the user's stored addresses before the lookup. ZipCodeLookup gets the raw
        // value and the callback, and the lookup runs on scope.
        loadAllAddressForUser()
        scope.launch {
            ZipCodeLookup(value, this@AddressViewModel, callback).run()
        }
    }

    fun loadAllAddressForUser() {
        scope.launch {
            // The table returns its list through a callback, and the list is then published by
            // launching emitAllAddress on scope again.
            AddressDatabaseTable().retrieveForUser(AuthHandler.shared().userId) { list ->
                scope.launch {
                    emitAllAddress(list)
                }
            }
        }
    }

    fun retrieveBusinessAddress(businessId: String, callback: () -> Unit = {}) {
        // The local business addresses are requested first, then the network fetch is launched
        // separately. Neither waits for the other.
        loadAllAddressForBusiness(businessId)
        scope.launch {
            retrieveBusinessAddressFromNetwork(businessId, callback)
        }
    }

    internal fun onBusinessAddressesFetched(
        businessId: String,
        payload: List<Address>?,
        callback: () -> Unit = {}
    ) {
        // As in onAddressesFetched, a null payload becomes an empty list, and the business id is
        // passed on with it.
        scope.launch {
            emitBusinessAddresses(payload.orEmpty(), businessId, callback)
        }
    }

    fun loadAllAddressForBusiness(businessId: String) {
        scope.launch {
            // Loading is handed to BusinessAddressLoader with the business id and this view model.
            BusinessAddressLoader(businessId, this@AddressViewModel).run()
        }

    }

    fun setHouseNumberEditAddress(value: String) {
        scope.launch {
            var address = editAddress.value
            address = address.copy(house = value)
            address = address.preserveBase(editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    fun setFlatNumberForEditAddress(value: String) {
        scope.launch {
            var address = editAddress.value
            address = address.copy(flatNumber = value)
            address = address.preserveBase(editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    fun setFloorForEditAddress(value: String) {
        scope.launch {
            var address = editAddress.value
            address = address.copy(floor = value)
            address = address.preserveBase(editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    fun setAreaForEditAddress(value: String) {
        scope.launch {
            var address = editAddress.value
            address = address.copy(area = value)
            address = address.preserveBase(editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    fun setLandmarkForEditAddress(value: String) {
        scope.launch {
            var address = editAddress.value
            address = address.copy(landMark = value)
            address = address.preserveBase(editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    fun setPinCodeForEditAddress(value: String) {
        scope.launch {
            // Values that aren't valid numbers are ignored
            try {
                var address = editAddress.value
                // Same parsing rule as the new-address pin code: a non-numeric value leaves the
                // edit state unchanged.
                address = address.copy(zipCode = value.toLong())
                address = address.preserveBase(editAddress.value)
                repository.emitEditAddressState(address)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
        }
    }

    fun setCityForEditAddress(value: String) {
        scope.launch {
            var address = editAddress.value
            address = address.copy(city = value)
            address = address.preserveBase(editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    fun setStateForEditAddress(value: String) {
        scope.launch {
            var address = editAddress.value
            address = address.copy(state = value)
            address = address.preserveBase(editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    fun setStatePrimaryEditAddress(value: Boolean) {
        scope.launch {
            // The flag goes to emitPrimaryEditAddress, and none of the address state flows is
            // changed here.
            emitPrimaryEditAddress(value)
        }
    }

    fun update() {
        scope.launch {
            // Built from editAddress, including its id, isPrimary flag and contact fields, so the
            // edit state must already hold the address being changed.
            val addressRequest = UpdateAddressRequest(
                id = editAddress.value.id,
                userId = AuthHandler.shared().userId,
                name = editAddress.value.name,
                zipCode = editAddress.value.zipCode,
                country = editAddress.value.country,
                state = editAddress.value.state,
                city = editAddress.value.city,
                area = editAddress.value.area,
                landMark = editAddress.value.landMark,
                house = editAddress.value.house,
                flatNumber = editAddress.value.flatNumber,
                floor = editAddress.value.floor,
                location = editAddress.value.location,
                isPrimary = editAddress.value.isPrimary,
                mobile = editAddress.value.mobile,
                dialCode = editAddress.value.dialCode
            )
            startLoading()
            AddressNetwork.shared().update(addressRequest) { response ->
                stopLoading()
                // Only a status exactly equal to "Success" counts, so a null response or any other
                // status shows the failure alert and leaves the list untouched.
                if (response?.status != "Success") {
                    AlertHandler.shared().showAlert("Oops!", "Something went wrong, please try after some time")
                } else {
                    scope.launch {
                        // The local list is updated in a coroutine launched after the success
                        // check, while the success alert is shown at once without waiting for it.
                        updateAddressInList()
                    }
                    AlertHandler.shared().showSuccessAlert("Done!", "Address updated successfully")

                }
            }
        }
    }
}
