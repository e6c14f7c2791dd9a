/*
 * Builds create and retrieve payment requests, sends them through the PaymentNetwork singleton,
 * and brackets each call with the view model's loading state. For creation, values come from
 * navigation arguments, the matching loaded order, the selected store and the global auth and
 * business handlers. Results go back only through the callbacks, and neither method writes them
 * into the repository. onRazorPaySuccess decodes a JSON string and shows it in an alert.
 */
package com.seldaro.commerce.feature.payment.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.order.repository.IOrderRepository
import com.seldaro.commerce.feature.payment.network.PaymentNetwork
import com.seldaro.commerce.feature.payment.repository.PaymentRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.payment.gateways.PaymentGatewayRegistry
import com.seldaro.core.feature.payment.model.Payment
import com.seldaro.commerce.feature.payment.model.RazorpayPayment
import com.seldaro.core.feature.payment.network.CreatePaymentRequest
import com.seldaro.core.feature.payment.network.RetrievePaymentRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import com.seldaro.core.network.IdempotencyKey
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Clock

class PaymentViewModel : AppViewModel() {
    val repository: PaymentRepository = SeldaroKoin.get<PaymentRepository>()
    private val storeRepository: BusinessStoreRepository = SeldaroKoin.get<BusinessStoreRepository>()
    /**
     * This is the repository's own flow, so observers here see every emitAllPayment.
     */
    val allPayments: StateFlow<List<Payment>> = repository.allPayment

    /**
     * Create a Payment from a [CreatePaymentRequest] built here.
     *
     * Values are resolved in priority / fallback order:
     *   1. NavArgs (explicitly passed from UI)
     *   2. Order object (from global order list)
     *   3. BusinessHandler / AuthHandler (global state — last resort)
     */
    fun create(param: NavArgs?, callBack: (Payment?) -> Unit) {
        // A null param or a missing orderId gives "", and the lookup below then matches only an
        // order whose id is also empty.
        val orderId = param?.orderId.orEmpty()
        val orderRepository = SeldaroKoin.get<IOrderRepository>()
        // Searches only orders already held in the order repository's current value and fetches
        // nothing, so order is null when the list lacks that id.
        val order = orderRepository.allOrder.value.firstOrNull { it.id == orderId }

        // businessId: NavArgs → Order → BusinessHandler (global)
        val businessId = param?.selectedBannerBusinessId?.takeIf { it.isNotEmpty() }
            ?: order?.selectedBannerBusinessId?.takeIf { it.isNotEmpty() }
            ?: BusinessHandler.shared().selectedBannerBusinessId

        // addressId: NavArgs → Order → empty
        val addressId = param?.addressId?.takeIf { it.isNotEmpty() }
            ?: order?.addressId?.takeIf { it.isNotEmpty() }.orEmpty()

        // The store always comes from the store selected at call time, never from NavArgs or the
        // order.
        val businessStoreId: String = storeRepository.selectedStore.value.id
        val uid = AuthHandler.shared().userId
        // Order id for the idempotency key: order → NavArgs → current timestamp
        val resolvedOrderId = order?.id?.takeIf { it.isNotEmpty() }
            ?: orderId.ifEmpty { Clock.System.now().toEpochMilliseconds().toString() }
        // The key inputs are the resolved order id and the active gateway name. For example, order
        // "A1" with a gateway named X gives payload "A1:X", so repeat calls for the same order and
        // gateway pass identical inputs. A call with no order id gets a new timestamp each time,
        // and a blank uid is passed as null.
        val idempotencyKey = IdempotencyKey.forRequest(
            operation = "createPayment",
            payloadJson = "$resolvedOrderId:${PaymentGatewayRegistry.activeGateway.name}",
            userId = uid.takeIf { it.isNotBlank() }
        )

        // An empty addressId makes the delivery TAKE_AWAY, otherwise DELIVERY. businessId fills both
        // businessId and selectedBannerBusinessId.
        val createRequest = CreatePaymentRequest(
            paymentId = Clock.System.now().toEpochMilliseconds(),
            userId = uid,
            mobile = AuthHandler.shared().repository.authUser.value.mobile,
            businessId = businessId,
            storeId = businessStoreId,
            selectedBannerBusinessId = businessId,
            addressId = addressId,
            deviceId = AuthHandler.shared().deviceId,
            pricingId = order?.pricingId.orEmpty(),
            paymentGatewayName = PaymentGatewayRegistry.activeGateway.name,
            deliveryType = if (addressId.isEmpty()) "TAKE_AWAY" else "DELIVERY",
            idempotencyKey = idempotencyKey
        )

        // stopLoading runs inside the callback on both the success and failure paths, so loading
        // always ends once the network answers.
        startLoading()
        PaymentNetwork.shared().create(createRequest) { it ->
            stopLoading()
            // A null response, a null payload, or a payload with an empty id all count as failure:
            // the failure is logged and the caller gets null.
            if (it?.payload?.id.isNullOrEmpty()) {
                SeldaroLogger.e("PaymentViewModel", "create: null response or payload")
                callBack(null)
            }
            else {
                callBack(it?.payload)
            }
        }
    }

    /**
     * Find a Payment from a [RetrievePaymentRequest] built here.
     */
    fun find(id: String, callBack: (Payment?) -> Unit) {
        val request = RetrievePaymentRequest(
            id = id
        )

        startLoading()
        // Uses the same success test as create, so only a payload with a non-empty id reaches the
        // caller.
        PaymentNetwork.shared().find(request) { it ->
            stopLoading()
            if (it?.payload?.id.isNullOrEmpty()) {
                SeldaroLogger.e("PaymentViewModel", "find: null response or payload")
                callBack(null)
            }
            else {
                callBack(it?.payload)
            }
        }
    }

    fun onRazorPaySuccess(data: String) {
        // decodeFromString throws if data is not JSON that fits RazorpayPayment, and nothing in
        // this method catches it.
        val model : RazorpayPayment = jsonDecoder.decodeFromString(data)
        // The alert shows the decoded model's toString text, and nothing is stored in the
        // repository.
        AlertHandler.shared().showAlert("Oops!", model.toString())
    }
}
