/*
 * Declares the cart, customer and invoice operations in two styles: callback methods that pass a
 * nullable response to onResult, and suspend Async methods that return Result. getCartTotal,
 * updateCartItem and updateCustomer exist only in callback form.
 */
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

interface ICartNetwork {
  fun addToCart(request: CartItem, onResult: (CartItem?) -> Unit)

  /**
   * Cart-wide calls take the same userId, businessId and storeId triple: clearCart, getCartTotal,
   * retrieveCart and their Async forms all use it, while removeFromCart needs only a cartItemId.
   */
  fun clearCart(
    userId: String,
    businessId: String,
    storeId: String,
    onResult: (CartStatusResponse?) -> Unit
  )

  fun createCustomerInvoice(
    request: CreateCustomerInvoiceRequest,
    onResult: (CreateCustomerInvoiceResponse?) -> Unit
  )

  fun findInvoice(request: FindCustomerRequest, onResult: (FindCustomerResponse?) -> Unit)
  fun getCartTotal(
    userId: String,
    businessId: String,
    storeId: String,
    onResult: (CartTotalResponse?) -> Unit
  )

  fun removeFromCart(cartItemId: String, onResult: (CartStatusResponse?) -> Unit)
  fun retrieveCart(
    userId: String,
    businessId: String,
    storeId: String,
    onResult: (RetrieveCartItemsResponse?) -> Unit
  )

  fun retrieveCustomer(request: FetchCustomerRequest, onResult: (FetchCustomerResponse?) -> Unit)

  /**
   * Update an existing cart item. `onResult` receives the updated `CartItem` on success,
   * or `null` if the API returned an empty body, errored, or returned a non-success status
   * (errors and non-success statuses are logged via `SeldaroLogger`).
   */
  fun updateCartItem(request: CartItem, onResult: (CartItem?) -> Unit)
  /**
   * Takes a non-null request, while the sendUpdateCustomer helper accepts UpdateCustomerRequest?,
   * so callers going through this interface cannot pass null.
   */
  fun updateCustomer(request: UpdateCustomerRequest, onResult: (UpdateCustomerResponse?) -> Unit)

  /**
   * Async forms report failure through Result instead of a null callback, and because the type
   * arguments are non-null, a success always holds a value.
   */
  suspend fun addToCartAsync(request: CartItem): Result<CartItem>
  suspend fun removeFromCartAsync(cartItemId: String): Result<CartStatusResponse>
  suspend fun retrieveCartAsync(userId: String, businessId: String, storeId: String): Result<RetrieveCartItemsResponse>
  suspend fun clearCartAsync(userId: String, businessId: String, storeId: String): Result<CartStatusResponse>
  suspend fun findInvoiceAsync(request: FindCustomerRequest): Result<FindCustomerResponse>
  suspend fun createCustomerInvoiceAsync(request: CreateCustomerInvoiceRequest): Result<CreateCustomerInvoiceResponse>
  suspend fun retrieveCustomerAsync(request: FetchCustomerRequest): Result<FetchCustomerResponse>
}
