/*
 * Keeps the repository's shared order list in step with a local cache, the order backend and an
 * offline sync queue. The two-step loads first emit cached rows from OrderDatabaseTable, then let
 * the network result replace the list and write it back to the cache; cacheLoadToken drops any
 * cache read that finishes after a newer load or result. loadMore appends pages, reorder prepends,
 * and update swaps in place, each as a read-modify-write of repository.allOrder under
 * orderListMutex. create submits through createAsync and, when the failure is Network or Timeout,
 * queues the request in Sync and answers with a synthetic order.
 */
package com.seldaro.commerce.feature.order.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.order.network.OrderNetwork
import com.seldaro.commerce.feature.order.repository.IOrderRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.order.network.CreateOrderRequest
import com.seldaro.core.feature.order.network.CreateOrderResponse
import com.seldaro.core.feature.order.network.RetrieveOrderRequest
import com.seldaro.core.feature.order.network.UpdateOrderRequest
import com.seldaro.core.feature.order.network.UpdateOrderResponse
import com.seldaro.core.feature.order.reason.OrderReason
import com.seldaro.core.feature.order.status.OrderStatus
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import com.seldaro.core.state.SeldaroSavedState
import com.seldaro.storage.feature.sync.Sync
import com.seldaro.storage.table.order.OrderDatabaseTable
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Loads, paginates, creates and updates orders, caching them in [OrderDatabaseTable]
 * and queueing orders created while offline for later sync.
 */
class OrderViewModel(
    val business: Business,
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {

    /**
     * Both dependencies are resolved from Koin when the view model is built, so IOrderRepository
     * and BusinessStoreRepository must already be registered or construction fails.
     */
    val repository: IOrderRepository = KoinPlatform.getKoin().get<IOrderRepository>()
    private val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().get<BusinessStoreRepository>()

    /**
     * Every change this class makes goes through repository.emitAllOrder, so observers of this
     * flow see cache loads, network results, appended pages, reorders and in-place updates.
     */
    val allOrders     = repository.allOrder

    // Pagination state
    private val orderListMutex = Mutex()
    // Bumped by each cache load and each network result, so only the newest cached list is emitted.
    private var cacheLoadToken = 0
    /**
     * Stored in savedState under "currentPage" and starting at 0, so the first loadMore asks for
     * page 1 and a restored view model continues from the saved page.
     */
    private val _currentPage = savedState.asMutableStateFlow("currentPage", Int.serializer(), 0)
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()
    /**
     * Also saved; once an empty page sets it to false, nothing in this class sets it back to true,
     * so loadMore stays disabled while this saved state lives.
     */
    private val _hasMorePages = savedState.asMutableStateFlow("hasMorePages", Boolean.serializer(), true)
    val hasMorePages: StateFlow<Boolean> = _hasMorePages.asStateFlow()
    /**
     * Not saved, so a restored view model always starts able to load more.
     */
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    // Error message shown to the user
    private val _error = MutableStateFlow<String?>(null)
    /**
     * Set by retrieve and loadMore when the network gives no response; a successful retrieve
     * clears it again.
     */
    val error: StateFlow<String?> = _error.asStateFlow()
    fun clearError() { _error.value = null }

    /**
     * Without param the request has an empty businessId, whereas loadMore falls back to
     * business.id.
     */
    fun loadOrders(param: NavArgs?) {
        val store = storeRepository.selectedStore.value
        retrieve(
            RetrieveOrderRequest(
                userId                = AuthHandler.shared().userId,
                businessId            = param?.businessId ?: "",
                storeId               = store.id,
                selectedBannerBusinessId = param?.selectedBannerBusinessId ?: ""
            )
        )
    }

    /**
     * Loads orders for the authenticated user only (no businessId filter).
     */
    fun loadOrdersByUserId() {
        // retrieve calls loadFromStorage first, then loadFromStorageForUser bumps cacheLoadToken
        // again, so the business cache callback is discarded and only the user cache can emit;
        // swapping these lines would let the business-filtered cache win.
        retrieve(
            RetrieveOrderRequest(
                userId        = AuthHandler.shared().userId
            )
        )
        loadFromStorageForUser()
    }

    /**
     * Shows cached orders right away and starts the network call; the network result, if
     * non-empty, replaces the list and is written back to the cache.
     */
    fun retrieve(request: RetrieveOrderRequest) {
        loadFromStorage()
        startLoading()
        OrderNetwork.shared().retrieve(request) { response ->
            stopLoading()
            // A response that exists but has an empty payload still clears the error, yet leaves
            // the cached list on screen because of the early return below.
            _error.value = if (response == null) "Failed to load orders" else null
            val orders = response?.payload?.takeIf { it.isNotEmpty() }
            if (orders == null) {
                SeldaroLogger.e("OrderViewModel", "retrieve: null response or empty payload")
                return@retrieve
            }
            // Bumping the token here makes any cache read still in flight see a newer token and
            // skip its emit, so older cached rows cannot overwrite fresh network data.
            cacheLoadToken++
            scope.launch {
                repository.emitAllOrder(orders)
                OrderDatabaseTable().insert(orders)
            }
        }
    }

    /**
     * Page through the backend order feed when a user scrolls to the bottom.
     *
     * Appends the next page's orders onto the current in-memory list while
     * holding [orderListMutex], then caches them in [OrderDatabaseTable].
     *
     * [isLoadingMore] prevents double-fetches from rapid scroll events.
     * [hasMorePages] stops pagination once the server returns an empty page.
     */
    fun loadMore(param: NavArgs? = null) {
        // Only one page request can run at a time, and none after the last page was found empty.
        if (!_hasMorePages.value || _isLoadingMore.value) return
        _isLoadingMore.value = true
        // Example: with currentPage 0 the request asks page 1 with limit 50; success sets
        // currentPage to 1, so the next call asks page 2. A null response leaves currentPage
        // unchanged, so a retry asks for the same page.
        val nextPage = _currentPage.value + 1
        val store = storeRepository.selectedStore.value
        val request = RetrieveOrderRequest(
            userId                   = AuthHandler.shared().userId,
            businessId               = param?.businessId ?: business.id,
            storeId                  = store.id,
            selectedBannerBusinessId = param?.selectedBannerBusinessId ?: "",
            page                     = nextPage,
            limit                    = 50
        )
        OrderNetwork.shared().fetchPaginated(request) { response ->
            _isLoadingMore.value = false
            if (response == null) {
                _error.value = "Failed to load more orders"
                return@fetchPaginated
            }
            // takeIf turns an empty list into null, so the check below covers both a missing
            // payload and an empty page.
            val newOrders = response?.payload?.takeIf { it.isNotEmpty() }
            // An empty page sets hasMorePages to false, so further loadMore calls return early.
            if (newOrders == null || newOrders.isEmpty()) {
                _hasMorePages.value = false
                SeldaroLogger.d("OrderViewModel", "loadMore page=$nextPage: no more data")
                return@fetchPaginated
            }
            // The page counter advances at once, but the orders are appended later in the
            // coroutine.
            _currentPage.value = nextPage
            scope.launch {
                orderListMutex.withLock {
                    // Reading and emitting under the mutex keeps an append from racing reorder and
                    // update, which would otherwise overwrite each other's copy of the list.
                    val current = repository.allOrder.value.toMutableList()
                    // Orders are appended without removing duplicates, so an order returned on two
                    // pages shows twice.
                    current.addAll(newOrders)
                    repository.emitAllOrder(current)
                }
                OrderDatabaseTable().insert(newOrders)
            }
        }
    }

    /**
     * Loads cached orders for this business from [OrderDatabaseTable].
     */
    private fun loadFromStorage() {
        // The pre-increment gives this read its own token; the callback emits only if no later
        // load or network result has bumped the counter. Example: this read takes 3, a network
        // result raises it to 4, and the cache callback then sees 3 ≠ 4 and drops its data.
        val token = ++cacheLoadToken
        OrderDatabaseTable().retrieve(business.id) { data ->
            if (token == cacheLoadToken) scope.launch { repository.emitAllOrder(data) }
        }
    }

    /**
     * Loads cached orders for the current authenticated user from [OrderDatabaseTable].
     */
    private fun loadFromStorageForUser() {
        // Same token rule as loadFromStorage, but the cache is filtered by the signed-in user id.
        val token = ++cacheLoadToken
        OrderDatabaseTable().retrieveForUser(AuthHandler.shared().userId) { data ->
            if (token == cacheLoadToken) scope.launch { repository.emitAllOrder(data) }
        }
    }

    /**
     * Places a new order with the old order's items, business and address, but the currently
     * selected store, no pricing id and a fresh orderId.
     */
    fun reorder(order: Order) {
        scope.launch {
            startLoading()
            val store = storeRepository.selectedStore.value
            // The orderId is the current epoch milliseconds; it becomes the sync event id and the
            // id of any optimistic order. An empty addressId makes the order TAKE_AWAY, otherwise
            // DELIVERY.
            val request = CreateOrderRequest(
                orderId                  = Clock.System.now().toEpochMilliseconds(),
                userId                   = AuthHandler.shared().userId,
                businessId               = order.businessId,
                storeId                  = store.id,
                selectedBannerBusinessId = order.selectedBannerBusinessId,
                addressId                = order.addressId,
                deviceId                 = AuthHandler.shared().deviceId,
                orderItemIds             = order.orderItemIds,
                deliveryType             = if (order.addressId.isEmpty()) "TAKE_AWAY" else "DELIVERY",
                pricingId                = ""
            )
            create(request) { response ->
                stopLoading()
                val reorderPayload = response?.payload
                // When the device was offline and the request was queued, this payload is the
                // optimistic order, so it is still prepended, with a zero pending amount and
                // PLACED status.
                if (reorderPayload != null) {
                    scope.launch {
                        orderListMutex.withLock {
                            val current = repository.allOrder.value.toMutableList()
                            // Inserting at index 0 puts the new order first in the list.
                            current.add(0, reorderPayload)
                            repository.emitAllOrder(current)
                        }
                    }
                    SeldaroLogger.d("OrderViewModel", "Reorder placed successfully: ${reorderPayload.id}")
                } else {
                    SeldaroLogger.e("OrderViewModel", "Reorder failed")
                }
            }
        }
    }

    /**
     * Item ids are joined with commas, so items "a" and "b" send "a,b"; pricingId comes from the
     * cart's applied offer.
     */
    fun create(param: NavArgs?, cartViewModel: CartViewModel, items: List<CartItem>, scheduledDate: String = "", scheduledTime: String = "", scheduledEndTime: String = "", bookingType: String = "", callBack: (Boolean, Order?) -> Unit) {
        val addressId = param?.addressId ?: ""
        val store = storeRepository.selectedStore.value
        val request = CreateOrderRequest(
            orderId                 = Clock.System.now().toEpochMilliseconds(),
            userId                  = AuthHandler.shared().userId,
            businessId              = param?.businessId ?: "",
            storeId                 = store.id,
            selectedBannerBusinessId = param?.selectedBannerBusinessId ?: "",
            addressId               = addressId,
            deviceId                = AuthHandler.shared().deviceId,
            orderItemIds            = items.joinToString(",") { it.id },
            deliveryType            = if (addressId.isEmpty()) "TAKE_AWAY" else "DELIVERY",
            pricingId               = cartViewModel.appliedOffer.value.id,
            scheduledDate           = scheduledDate,
            scheduledTime           = scheduledTime,
            scheduledEndTime        = scheduledEndTime,
            bookingType             = bookingType
        )
        create(request) { response ->
            val createdOrder = response?.payload
            // A null payload gives a null id, which counts as failure; an optimistic offline order
            // carries the orderId string as id, so it reports success.
            if (!createdOrder?.id.isNullOrEmpty()) {
                callBack(true, response?.payload)
            } else {
                callBack(false, null)
            }
        }
    }

    /**
     * Core order submission with three outcome paths:
     *
     * 1. **Success** — server accepted the order; return the real response.
     * 2. **Network / Timeout** — device is offline; queue the order via [queueOfflineOrder]
     *    and return a synthetic optimistic response so the UI can transition to the
     *    confirmation screen, or null if the order could not be queued.
     * 3. **Server rejection** — any other error is logged and null is returned
     *    so the UI can inform the user.
     */
    fun create(request: CreateOrderRequest, callBack: (CreateOrderResponse?) -> Unit) {
        // Loading is started before the coroutine and stopped once createAsync returns, whatever
        // the outcome, before callBack runs inside the coroutine.
        startLoading()
        scope.launch {
            val result = OrderNetwork.shared().createAsync(request)
            stopLoading()
            val error = result.exceptionOrNull()
            if (error == null) {
                callBack(result.getOrNull())
            } else {
                // Only Network and Timeout count as offline; any other error, including one that
                // is not an ApiError, ends in a null callback.
                val isOffline = error is ApiError.Network || error is ApiError.Timeout
                if (!isOffline) {
                    // Errors that are not ApiError log the code as "error".
                    val code = (error as? ApiError)?.code ?: "error"
                    SeldaroLogger.e("OrderViewModel", "create: server rejected order ($code)")
                    callBack(null)
                } else {
                    val queued = queueOfflineOrder(request)
                    // The synthetic response is returned only when the queue insert succeeded, so
                    // the UI does not confirm an order that was never stored.
                    callBack(if (queued) buildOptimisticResponse(request) else null)
                }
            }
        }
    }

    /**
     * Inserts a row into the outbound sync queue to be flushed later.
     *
     * Returns true if the row was persisted; false on any error so the
     * caller can skip the optimistic offline success screen.
     */
    private suspend fun queueOfflineOrder(request: CreateOrderRequest): Boolean {
        return try {
            // offlineOrderJson keeps default values, so the queued payload holds every request
            // field.
            val payload = offlineOrderJson.encodeToString(CreateOrderRequest.serializer(), request)
            // Using orderId as eventId ties the queued event to the id given to the optimistic
            // order.
            Sync.repository.insertEvent(
                eventId   = request.orderId.toString(),
                eventType = "ORDER_CREATED",
                payload   = payload,
                timestamp = Clock.System.now().toEpochMilliseconds()
            )
            true
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled scope stops here instead of being logged as
            // a failed queue write.
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e("OrderViewModel", "Order sync queue failed — offline order NOT persisted", e)
            false
        }
    }

    /**
     * Build a temporary [CreateOrderResponse] for offline scenarios.
     * The order record is not persisted to the local DB here.
     */
    private fun buildOptimisticResponse(request: CreateOrderRequest): CreateOrderResponse {
        // The pending amount is Money.ZERO and status PLACED because the request carries no price and the
        // server has not seen the order yet.
        return CreateOrderResponse(
            status  = "SUCCESS",
            message = "Offline Order Created",
            payload = Order(
                userId        = request.userId,
                businessId    = request.businessId,
                storeId       = request.storeId,
                addressId     = request.addressId,
                deviceId      = request.deviceId,
                orderItemIds  = request.orderItemIds,
                pricingId     = request.pricingId,
                pendingAmount = Money.ZERO,
                status        = OrderStatus.PLACED
            ).apply {
                // id is set after construction, matching the queued event id and the id create
                // checks for success.
                id = request.orderId.toString()
            }
        )
    }

    /**
     * Builds the request from a newly constructed SeldaroUser's id instead of AuthHandler, and
     * touches neither the cache, the loading state nor cacheLoadToken.
     */
    fun retrieve() {
        val request: RetrieveOrderRequest = RetrieveOrderRequest(SeldaroUser().id)
        OrderNetwork.shared().retrieve(request) { response ->
            try {
                val orders = response?.payload
                // A null response emits an empty list and clears the displayed orders; the try
                // only covers starting the coroutine, so a failure inside emitAllOrder happens
                // outside this catch.
                scope.launch { repository.emitAllOrder(orders ?: emptyList()) }
            } catch (error: kotlinx.coroutines.CancellationException) {
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e("OrderViewModel", "Error retrieving orders: ${error.message}", error)
            }
        }
    }

    /**
     * Sends the order's own stored reason and description, changing only the status.
     */
    fun updateStatus(order: Order, status: OrderStatus, callBack: (Boolean) -> Unit) {
        val store = storeRepository.selectedStore.value
        val request  = UpdateOrderRequest(
            id          = order.id,
            userId      = AuthHandler.shared().userId,
            businessId  = order.businessId,
            storeId     = store.id,
            selectedBannerBusinessId = order.selectedBannerBusinessId,
            status      = status,
            reason      = order.reason,
            reasonDescription = order.reasonDescription
        )
        update(request) { response ->
            val updatedOrder = response?.payload
            // Success means the response payload has a non-empty id; otherwise the failure is
            // logged and false is returned.
            if (!updatedOrder?.id.isNullOrEmpty()) {
                callBack(true)
            } else {
                SeldaroLogger.e("OrderViewModel", "updateStatus: null response or empty payload id")
                callBack(false)
            }
        }
    }

    /**
     * Updates the order status with an explicit [reason] code and [description].
     */
    fun updateStatus(order: Order, status: OrderStatus, reason: OrderReason, description: String, callBack: (Boolean) -> Unit) {
        val store = storeRepository.selectedStore.value
        val request = UpdateOrderRequest(
            id             = order.id,
            userId         = AuthHandler.shared().userId,
            businessId     = order.businessId,
            storeId        = store.id,
            selectedBannerBusinessId = order.selectedBannerBusinessId,
            status         = status,
            reason         = reason,
            reasonDescription = description
        )
        // Same success rule as the other updateStatus, with the caller's reason and description in
        // the request.
        update(request) { response ->
            val updatedOrder = response?.payload
            if (!updatedOrder?.id.isNullOrEmpty()) {
                callBack(true)
            } else {
                SeldaroLogger.e("OrderViewModel", "updateStatus (with reason): null response or empty payload id")
                callBack(false)
            }
        }
    }

    /**
     * Replaces the matching order in the shared list when a payload comes back; an id not in the
     * list leaves it unchanged, since map never inserts.
     */
    fun update(request: UpdateOrderRequest, callBack: (UpdateOrderResponse?) -> Unit) {
        startLoading()
        OrderNetwork.shared().update(request) { response ->
            stopLoading()
            // Replace the updated order in the in-memory list.
            val updatedOrder = response?.payload
            if (updatedOrder != null) {
                scope.launch {
                    orderListMutex.withLock {
                        val updated = repository.allOrder.value
                            .map { if (it.id == updatedOrder.id) updatedOrder else it }
                        repository.emitAllOrder(updated)
                    }
                }
            }
            // callBack runs right after the coroutine is launched, so it may run before the list
            // shows the updated order.
            callBack(response)
        }
    }
}

/** Encodes offline orders for the sync queue with every field, so the replay sends the request as-is. */
private val offlineOrderJson = Json { encodeDefaults = true }
