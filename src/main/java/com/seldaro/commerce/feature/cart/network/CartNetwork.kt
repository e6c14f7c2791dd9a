package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.cart.network.CartStatusResponse
import com.seldaro.core.feature.cart.network.CartTotalResponse
import com.seldaro.core.feature.cart.network.RetrieveCartItemsResponse
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerResponse
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceRequest
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Adapts the cart and customer calls to callbacks. Each call returns at once and runs its request
 * on a background coroutine.
 */
class CartNetwork : ICartNetwork {

    companion object {
        private const val TAG = "CartNetwork"

        // Resolves the instance registered in the Koin root scope.
        fun shared(): CartNetwork = KoinPlatform.getKoin().get<CartNetwork>()
    }

    /**
     * Uses the app-wide Json configuration, so every request and response here is encoded the same
     * way.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the others in this scope. Exceptions
     * that escape a launch go to the logging handler instead of crashing.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("CartNetwork"),
    )

    override fun addToCart(request: CartItem, onResult: (CartItem) -> Unit) {
        scope.launch {
            // Wrapping the launched coroutine's own context gives the extension function a scope
            // tied to this launch's Job. Anything it starts becomes a child of this request and
            // stops if the shared scope is cancelled. The other methods use the same pattern.
            CoroutineScope(coroutineContext).addToCartCoroutine(onResult, request)
        }
    }

    override fun updateCartItem(request: CartItem, onResult: (CartItem) -> Unit) {
        scope.launch {
            CoroutineScope(coroutineContext).updateCartItemCoroutine(onResult, request)
        }
    }

    override fun removeFromCart(cartItemId: String, onResult: (CartStatusResponse) -> Unit) {
        scope.launch {
            CoroutineScope(coroutineContext).removeFromCartCoroutine(onResult, cartItemId)
        }
    }

    override fun retrieveCart(
        userId: String,
        businessId: String,
        storeId: String,
        onResult: (RetrieveCartItemsResponse) -> Unit,
    ) {
        scope.launch {
            CoroutineScope(coroutineContext).retrieveCartCoroutine(onResult, userId, businessId, storeId)
        }
    }

    override fun clearCart(
        userId: String,
        businessId: String,
        storeId: String,
        onResult: (CartStatusResponse) -> Unit,
    ) {
        scope.launch {
            CoroutineScope(coroutineContext).clearCartCoroutine(onResult, userId, businessId, storeId)
        }
    }

    override fun getCartTotal(
        userId: String,
        businessId: String,
        storeId: String,
        onResult: (CartTotalResponse) -> Unit,
    ) {
        scope.launch {
            CoroutineScope(coroutineContext).getCartTotalCoroutine(onResult, userId, businessId, storeId)
        }
    }

    override fun findInvoice(request: FindCustomerRequest, onResult: (FindCustomerResponse) -> Unit) {
        scope.launch {
            CoroutineScope(coroutineContext).findInvoiceCoroutine(onResult, request)
        }
    }

    override fun createCustomerInvoice(
        request: CreateCustomerInvoiceRequest,
        onResult: (CreateCustomerInvoiceResponse) -> Unit,
    ) {
        scope.launch {
            CoroutineScope(coroutineContext).createCustomerInvoiceCoroutine(onResult, request)
        }
    }

    override fun updateCustomer(request: UpdateCustomerRequest, onResult: (UpdateCustomerResponse) -> Unit) {
        scope.launch {
            CoroutineScope(coroutineContext).updateCustomerCoroutine(onResult, request)
        }
    }

    override fun retrieveCustomer(request: FetchCustomerRequest, onResult: (FetchCustomerResponse) -> Unit) {
        scope.launch {
            CoroutineScope(coroutineContext).retrieveCustomerCoroutine(onResult, request)
        }
    }

}
