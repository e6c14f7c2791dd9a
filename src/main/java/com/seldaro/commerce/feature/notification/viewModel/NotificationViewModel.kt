/*
 * Loads notifications for a business or its user, first from the local notification table and then
 * from the network, and publishes them through the repository's banner stream. Each branch is
 * chosen by the app type in AppConfig: business apps query by business id, other apps by the
 * signed-in user id. Network results are emitted to the repository and then stored in the table,
 * inside the view model's coroutine scope. Accepting a connection request calls retrieve again on
 * success so the list is refreshed.
 */
package com.seldaro.commerce.feature.notification.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.notification.network.NotificationNetwork
import com.seldaro.commerce.feature.notification.repository.NotificationRepository
import com.seldaro.core.app.AppConfig
import com.seldaro.core.app.AppType
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.notification.model.Notification
import com.seldaro.core.feature.notification.network.AcceptConnectionRequest
import com.seldaro.core.feature.notification.network.NotificationRetrieveRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.notification.NotificationDatabaseTable
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class NotificationViewModel(
    val business: Business,
    private val repository: NotificationRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
) : AppViewModel() {
    /**
     * Getters read the repository on every access rather than holding a reference.
     */
    val allData get() = repository.allBanners
    val mediaFile get() = repository.selectedBannerMediaFile

    fun retrieve() {
        // Show cached notifications first, then refresh from the network
        loadFromStorage()
        // The loading state covers only the network call, not the storage read above.
        startLoading()
        val request = NotificationRetrieveRequest(
            businessId = business.id,
            userId = AuthHandler.shared().userId,
        )
        if (AppConfig.shared().appType == AppType.BUSINESS) {
            NotificationNetwork.shared().retrieveForBusiness(request) { response ->
                stopLoading()
                // A null response and an empty list are both treated as failure, so the cached
                // list from loadFromStorage stays as it is.
                if (!response?.payload.isNullOrEmpty()) {
                    scope.launch {
                        // The list is emitted before it is stored, within the same coroutine.
                        repository.emitAllBanners(response.payload)
                        NotificationDatabaseTable().insert(response.payload)
                    }
                } else {
                    SeldaroLogger.e("NotificationViewModel", "retrieve (business): null or empty payload")
                }
            }
        } else {
            NotificationNetwork.shared().retrieve(request) { response ->
                stopLoading()
                if (!response?.payload.isNullOrEmpty()) {
                    scope.launch {
                        repository.emitAllBanners(response.payload)
                        NotificationDatabaseTable().insert(response.payload)
                    }
                } else {
                    SeldaroLogger.e("NotificationViewModel", "retrieve (user): null or empty payload")
                }
            }
        }
    }

    /**
     * Emits whatever the table returns for the current business or user, depending on app type.
     */
    private fun loadFromStorage() {
        if (AppConfig.shared().appType == AppType.BUSINESS) {
            NotificationDatabaseTable().retrieveForBusiness(business.id) { data ->
                scope.launch { repository.emitAllBanners(data) }
            }
        } else {
            NotificationDatabaseTable().retrieveForUser(AuthHandler.shared().userId) { data ->
                scope.launch { repository.emitAllBanners(data) }
            }
        }
    }

    fun acceptConnectionRequest(notification: Notification) {
        startLoading()
        val request = AcceptConnectionRequest(
            businessId = business.id,
            userId = AuthHandler.shared().userId,
            payload = notification
        )
        if (AppConfig.shared().appType == AppType.BUSINESS) {
            NotificationNetwork.shared().acceptConnectionRequest(request) { response ->
                stopLoading()
                // Success is judged only by a non-empty id on the returned notification.
                if (!response?.payload?.id.isNullOrEmpty()) {
                    // Re-running retrieve reloads the cache and fetches again.
                    scope.launch { retrieve() }
                } else {
                    SeldaroLogger.e("NotificationViewModel", "acceptConnectionRequest: null response or payload")
                }
            }
        } else {
            // In non-business apps no request is sent, and loading simply ends.
            stopLoading()
        }
    }
}
