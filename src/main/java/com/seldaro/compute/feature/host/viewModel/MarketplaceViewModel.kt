/*
 * Drives the compute marketplace screens by wrapping each network call in the same steps: it marks
 * loading in both the base class and the repository, clears the last error, calls the shared
 * network client, and turns the reply into repository emissions and a caller callback. The
 * repository holds all hosts, listings, loading and error state, and this class only reads it back
 * through getters. Create calls prepend the new item to the cached list, list calls replace the
 * list, and renting hands the reply straight back. Success callbacks for hosts and listings run in
 * a launched coroutine after the emits, while failure callbacks run at once without waiting for
 * the error emit.
 */
package com.seldaro.compute.feature.host.viewModel

import com.seldaro.compute.feature.host.model.CreateListingRequest
import com.seldaro.compute.feature.host.model.ListHostsRequest
import com.seldaro.compute.feature.host.model.ListListingsRequest
import com.seldaro.compute.feature.host.model.RegisterHostRequest
import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.model.RentListingResponse
import com.seldaro.compute.feature.host.network.ComputeMarketplaceNetwork
import com.seldaro.compute.feature.host.repository.ComputeMarketplaceRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Uses scope, startLoading and stopLoading from AppViewModel; each method calls stopLoading only
 * from inside its network callback, so a callback that never fires leaves loading started.
 */
class MarketplaceViewModel : AppViewModel() {

    companion object {
        private const val TAG = "MarketplaceViewModel"
    }

    // ---- Repository from Koin ----

    val repository: ComputeMarketplaceRepository =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    // ---- Data state (delegated to repository) ----

    val allHosts get() = repository.allHosts
    /**
     * Each getter reads through to the repository on every access, so these values track whatever
     * the repository currently holds rather than a snapshot taken here.
     */
    val currentHost get() = repository.currentHost
    val allListings get() = repository.allListings
    val currentListing get() = repository.currentListing

    // ---- State flows ----

    val marketplaceIsLoading get() = repository.isLoading
    /**
     * Every method sets this to null before its request, so a message left by an earlier failure
     * is cleared while the new call runs.
     */
    val error get() = repository.error

    // ----- Host Register ----------------------------------------------------------------------
    fun registerHost(
        request: RegisterHostRequest,
        callBack: (Boolean) -> Unit,
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            // Everything inside this lambda runs when the network client answers; the surrounding
            // coroutine does not wait for it.
            ComputeMarketplaceNetwork.shared().registerHost(request) { response ->
                stopLoading()
                // The repository loading flag is cleared in its own coroutine on both the success
                // and the failure path.
                scope.launch { repository.emitIsLoading(false) }

                // A null response and a response with no payload both take the failure branch.
                val payload = response?.payload
                if (payload != null) {
                    // callBack(true) runs after the new host is emitted, so the callback can count
                    // on allHosts and currentHost already holding it.
                    scope.launch {
                        repository.emitCurrentHost(payload)
                        // Builds a new list rather than changing the held one, so with allHosts
                        // holding [A, B] and new host C the emitted list is [C, A, B].
                        val updated = repository.allHosts.value.toMutableList()
                        updated.add(0, payload)
                        repository.emitAllHosts(updated)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "registerHost: null response or payload")
                    scope.launch {
                        // Uses the server message when the response exists, otherwise this fixed
                        // text.
                        repository.emitError(response?.message ?: "Failed to register host")
                    }
                    // Runs without waiting for the launched emit, so the error flow may not yet
                    // hold the message when the caller reacts to false.
                    callBack(false)
                }
            }
        }
    }

    // ----- List Hosts -------------------------------------------------------------------------
    fun listHosts(
        request: ListHostsRequest,
        callBack: (Boolean) -> Unit,
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeMarketplaceNetwork.shared().listHosts(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                val payload = response?.payload
                if (payload != null) {
                    scope.launch {
                        // Replaces the whole host list instead of prepending, and leaves
                        // currentHost as it was.
                        repository.emitAllHosts(payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "listHosts: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to list hosts")
                    }
                    callBack(false)
                }
            }
        }
    }

    // ----- Listing Create ---------------------------------------------------------------------
    fun createListing(
        request: CreateListingRequest,
        callBack: (Boolean) -> Unit,
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeMarketplaceNetwork.shared().createListing(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                val payload = response?.payload
                if (payload != null) {
                    // Same order as registerHost: callBack(true) runs after the listing is
                    // emitted and added first in the list.
                    scope.launch {
                        repository.emitCurrentListing(payload)
                        val updated = repository.allListings.value.toMutableList()
                        updated.add(0, payload)
                        repository.emitAllListings(updated)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "createListing: null response or payload")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to create listing")
                    }
                    callBack(false)
                }
            }
        }
    }

    // ----- List Listings --------------------------------------------------------------------------
    fun listListings(
        request: ListListingsRequest,
        callBack: (Boolean) -> Unit,
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeMarketplaceNetwork.shared().listListings(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                val payload = response?.payload
                if (payload != null) {
                    scope.launch {
                        // Replaces the whole listing list and leaves currentListing unchanged.
                        repository.emitAllListings(payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "listListings: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to list listings")
                    }
                    callBack(false)
                }
            }
        }
    }

    // ----- Rent Listing -----------------------------------------------------------------------
    fun rentListing(
        request: RentListingRequest,
        callBack: (RentListingResponse?) -> Unit,
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeMarketplaceNetwork.shared().rentListing(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                // Success here is judged by listingId rather than a payload: a response whose
                // listingId is blank or whitespace, such as " ", counts as failure and its message
                // is emitted as the error.
                if (response != null && response.listingId.isNotBlank()) {
                    // The response goes straight to the caller with no repository update, and this
                    // callback runs directly in the network callback rather than in a launched
                    // coroutine.
                    callBack(response)
                } else {
                    SeldaroLogger.e(TAG, "rentListing: null response or empty listingId")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to rent listing")
                    }
                    // Callers get null for every failure, whether the response was missing or only
                    // its listingId was blank.
                    callBack(null)
                }
            }
        }
    }
}
