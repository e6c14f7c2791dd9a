/*
 * Runs customer group fetch, create, update and delete operations in the background and writes
 * their results into a repository that other code can read. Each operation launches a coroutine on
 * the handler's own scope, sets the repository's loading flag and calls the network layer with a
 * callback. That callback launches again to store the result and clear the flag. The repository
 * and network come from Koin when the handler is constructed, and shared() returns whatever
 * instance Koin supplies.
 */
package com.seldaro.commerce.feature.pricing.customergroup.handler

import com.seldaro.commerce.feature.pricing.customergroup.network.CustomerGroupNetwork
import com.seldaro.commerce.feature.pricing.customergroup.repository.CustomerGroupRepository
import com.seldaro.core.feature.pricing.network.CreateCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.RetrieveCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.UpdateCustomerGroupRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class CustomerGroupHandler {
    companion object {
        private const val TAG = "CustomerGroupHandler"

        fun shared(): CustomerGroupHandler = KoinPlatform.getKoin().get()
    }

    val repository: CustomerGroupRepository = KoinPlatform.getKoin().get()
    private val network: CustomerGroupNetwork = KoinPlatform.getKoin().get()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its other coroutines, and
     * uncaught exceptions go to the logging handler instead.
     */
    private val scope = CoroutineScope(SupervisorJob()
        + Dispatchers.Default
        + SeldaroScope.loggingExceptionHandler(TAG))

    fun fetchGroups(businessId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            val request = RetrieveCustomerGroupRequest(businessId)
            // The callback's work is launched back onto scope, so repository writes run on
            // Dispatchers.Default under the same exception handler.
            network.retrieve(request) { items ->
                scope.launch {
                    // A null result is emitted as an empty list, so a failed fetch replaces any
                    // previously emitted groups with none.
                    repository.emitGroups(items.orEmpty())
                    repository.emitIsLoading(false)
                    when {
                        items != null -> SeldaroLogger.d(TAG, "fetchGroups: success (${items.size} groups)")
                        else -> SeldaroLogger.e(TAG, "fetchGroups: null result")
                    }
                }
            }
        }
    }

    fun createGroup(request: CreateCustomerGroupRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { group ->
                scope.launch {
                    when (group) {
                        null -> SeldaroLogger.e(TAG, "createGroup: null result")
                        else -> {
                            repository.addOrUpdate(group)
                            SeldaroLogger.d(TAG, "createGroup: success")
                        }
                    }
                    // The loading flag is cleared on both the null and success branches, but it
                    // stays true if the network never invokes the callback.
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun updateGroup(request: UpdateCustomerGroupRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { group ->
                scope.launch {
                    when (group) {
                        null -> SeldaroLogger.e(TAG, "updateGroup: null result")
                        else -> {
                            repository.addOrUpdate(group)
                            SeldaroLogger.d(TAG, "updateGroup: success")
                        }
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun deleteGroup(id: String, businessId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.delete(id, businessId) { group ->
                scope.launch {
                    when (group) {
                        null -> SeldaroLogger.e(TAG, "deleteGroup: null result")
                        else -> {
                            // The entry is removed by the id argument, and the returned group only
                            // signals success.
                            repository.remove(id)
                            SeldaroLogger.d(TAG, "deleteGroup: success")
                        }
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }
}
