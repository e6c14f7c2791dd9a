/*
 * View model that loads the current business's connections, first from the local table and then
 * from the network. Both results go into the repository's all-banners flow, and network results
 * are also stored in the table. It also looks up the business on the other side of a connection
 * and creates new connections. Network callbacks call stopLoading before they check the payload,
 * and results are handed on through scope.launch.
 */
package com.seldaro.business.feature.businessConnection.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.business.network.BusinessNetwork
import com.seldaro.business.feature.businessConnection.network.BusinessConnectionNetwork
import com.seldaro.business.feature.businessConnection.repository.BusinessConnectionRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessRequest
import com.seldaro.core.feature.business.connection.model.BusinessConnection
import com.seldaro.core.feature.business.connection.network.BusinessConnectionCreateRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionRetrieveRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.businessConnection.BusinessConnectionDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class BusinessConnectionViewModel : AppViewModel() {
    /**
     * Resolved from Koin once, when the view model is built.
     */
    val repository = KoinPlatform.getKoin().get<BusinessConnectionRepository>()

    fun getAllData(): StateFlow<List<BusinessConnection>> {
        return repository.allBanners
    }

    fun getConnectedBusiness(): StateFlow<Business?> {
        return repository.connectedBusiness
    }

    fun getMediaFile(): StateFlow<BusinessConnection> {
        return repository.selectedBannerMediaFile
    }


    fun retrieve() {
        // Cached rows are emitted first so the list can show before the network answers.
        loadFromStorage()

        val request = BusinessConnectionRetrieveRequest(
            BusinessHandler.shared().myBusinessId
        )

        startLoading()
        BusinessConnectionNetwork.shared().retrieve(request) {
            stopLoading()

            val connections = it?.payload
            // An empty list counts as a failure. It is only logged, so the flow keeps whatever
            // storage loaded and nothing is written to the table.
            if (connections.isNullOrEmpty()) {
                SeldaroLogger.e("BusinessConnectionViewModel", "retrieve: null or empty payload in response")
                return@retrieve
            }

                scope.launch {
                    repository.emitAllBanners(connections)
                    // The list is emitted before it is stored, so collectors update without
                    // waiting for the database insert.
                    BusinessConnectionDatabaseTable().insert(connections)
                }

        }

    }

    private fun loadFromStorage() {
        BusinessConnectionDatabaseTable().retrieve(BusinessHandler.shared().myBusinessId) {
            scope.launch {
                // A null table result becomes an empty list, so the flow still emits.
                repository.emitAllBanners(it.orEmpty())
            }
        }
    }

    fun loadConnectedBusiness(
        businessConnection: BusinessConnection,
        callBack: (business: Business?) -> Unit
    ) {
        // Picks the id of the other end of the connection. With from=A and to=B, my business A
        // gives B, and my business B gives A. Any other owner gives fromBusinessId.
        val otherBusinessId =
            if (businessConnection.fromBusinessId == BusinessHandler.shared().myBusinessId)
                businessConnection.toBusinessId
            else
                businessConnection.fromBusinessId


        BusinessNetwork.shared().retrieveSingleBusiness(
            RetrieveSingleBusinessRequest(otherBusinessId)
        ) {
            scope.launch {
                // A null response or payload reaches the callback as null.
                callBack(it?.payload)
            }
        }
    }


    /**
     * If either business id is empty, it returns at once, and completion is never called.
     */
    fun create(toBusiness: Business, completion: (Boolean) -> Unit = {}) {
        val business = BusinessHandler.shared().repository.myBusiness
        if (business.value.id.isEmpty()) return
        if (toBusiness.id.isEmpty()) return

        startLoading()
        // Arguments in order: my user id, the target's user id, my business id, the target
        // business id.
        val request = BusinessConnectionCreateRequest(
            AuthHandler.shared().userId,
            toBusiness.userId,
            business.value.id,
            toBusiness.id
        )
        BusinessConnectionNetwork.shared().create(request) {
            stopLoading()

            // Success rests only on the returned connection having a non-empty id. Failure calls
            // completion straight from the network callback, while success goes through
            // scope.launch.
            if (it?.payload?.id.isNullOrEmpty()) {
                SeldaroLogger.e("BusinessConnectionViewModel", "create: null or empty payload in response")
                completion(false)
                return@create
            }

                scope.launch {
                    completion(true)
                }

        }
    }


}
