package com.seldaro.commerce.feature.cart.viewModel

import com.seldaro.commerce.feature.cart.handler.CartHandler
import com.seldaro.commerce.feature.cart.network.ICartNetwork
import com.seldaro.commerce.feature.cart.repository.CartRepository
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Cart screen state: the cart lines, their totals and the applied offer, all held in
 * [CartRepository]. Every change to the lines or the offer recomputes the totals.
 */
class CartViewModel(
    private val network: ICartNetwork = KoinPlatform.getKoin().get(),
    private val productRepository: ProductRepository = KoinPlatform.getKoin().get(),
    private val priceRepository: ProductPriceRepository = ProductPriceRepository.shared(),
) : AppViewModel() {

    companion object {
        private const val TAG = "CartViewModel"
    }

    private val repository: CartRepository = CartHandler.shared().repository

    val cartItems: StateFlow<List<CartItem>> get() = repository.cartItems
    val mrp: StateFlow<Double> get() = repository.mrp
    val discount: StateFlow<Double> get() = repository.discount
    val subtotal: StateFlow<Double> get() = repository.subtotal
    val tax: StateFlow<Double> get() = repository.tax
    val instantDiscount: StateFlow<Double> get() = repository.instantDiscount
    val totalAmount: StateFlow<Double> get() = repository.totalAmount
    val appliedOffer: StateFlow<Offer> get() = repository.appliedOffer

    /** The product a cart line refers to, or an empty [Product] when it is not loaded. */
    fun getCartProduct(cartItem: CartItem): Product =
        productRepository.allProducts.value.firstOrNull { it.id == cartItem.productId } ?: Product()

    /** Stock of the line's product, the upper bound of its quantity stepper. */
    fun getAvailablequantity(cartItem: CartItem): Long = getCartProduct(cartItem).quantity

    /**
     * Adds one unit of [product]: a line already in the cart goes up by one, otherwise a new line
     * is created for the ids in [param]. [callBack] gets whether the server accepted it.
     */
    fun addToCart(product: Product, param: NavArgs, callBack: (Boolean) -> Unit) {
        val existing = cartItems.value.firstOrNull { it.productId == product.id }
        if (existing != null) {
            val updated = existing.copy(quantity = existing.quantity + 1).also { it.id = existing.id }
            network.updateCartItem(updated) { saved -> onLineSaved(saved, callBack) }
            return
        }
        val item = product.toCartItem(param.inventoryId).let { line ->
            line.copy(
                userId = param.userId,
                businessId = param.businessId,
                storeId = param.storeId,
                selectedBannerBusinessId = param.selectedBannerBusinessId,
                customerId = param.customerId,
            ).also { it.id = line.id }
        }
        network.addToCart(item) { saved -> onLineSaved(saved, callBack) }
    }

    /** Removes one unit of [product]; the last unit removes the line. */
    fun removeFromCart(product: Product, param: NavArgs) {
        val existing = cartItems.value.firstOrNull { it.productId == product.id } ?: return
        if (existing.quantity > 1) {
            val updated = existing.copy(quantity = existing.quantity - 1).also { it.id = existing.id }
            network.updateCartItem(updated) { saved -> onLineSaved(saved) {} }
            return
        }
        network.removeFromCart(existing.id) { response ->
            if (response == null) {
                SeldaroLogger.e(TAG, "removeFromCart: no response")
                return@removeFromCart
            }
            scope.launch { setCartItems(cartItems.value.filterNot { it.id == existing.id }) }
        }
    }

    fun applyOffer(offer: Offer) {
        scope.launch {
            repository.emitAppliedOffer(offer)
            recalculateTotals()
        }
    }

    fun resetOffer() {
        scope.launch {
            repository.emitAppliedOffer(Offer(0))
            recalculateTotals()
        }
    }

    private fun onLineSaved(saved: CartItem?, callBack: (Boolean) -> Unit) {
        if (saved == null) {
            SeldaroLogger.e(TAG, "cart line was not saved")
            callBack(false)
            return
        }
        scope.launch {
            val lines = cartItems.value
            val index = lines.indexOfFirst { it.id == saved.id }
            setCartItems(if (index >= 0) lines.toMutableList().also { it[index] = saved } else lines + saved)
            callBack(true)
        }
    }

    internal suspend fun setCartItems(items: List<CartItem>) {
        repository.emitCartItems(items)
        recalculateTotals()
    }

    /**
     * Per line, from its price: mrp and discount times quantity, the discounted price, and tax on
     * that price unless the price already includes it. The applied offer's amount comes off the
     * total, which never goes below zero.
     */
    internal suspend fun recalculateTotals() {
        var mrp = 0.0
        var discount = 0.0
        var price = 0.0
        var tax = 0.0
        cartItems.value.forEach { item ->
            val productPrice = priceRepository.findById(item.priceId) ?: return@forEach
            val lineMrp = productPrice.mrp.toDouble() * item.quantity
            val lineDiscount = productPrice.discount.toDouble() * item.quantity
            val linePrice = (lineMrp - lineDiscount).coerceAtLeast(0.0)
            mrp += lineMrp
            discount += lineDiscount
            price += linePrice
            if (productPrice.taxIncluded == 0) tax += productPrice.taxRatePercent / 100 * linePrice
        }
        val instantDiscount = appliedOffer.value.offerAmount.toDoubleOrNull() ?: 0.0
        repository.emitMrp(mrp)
        repository.emitDiscount(discount)
        repository.emitPrice(price)
        repository.emitSubtotal(price)
        repository.emitTax(tax)
        repository.emitInstantDiscount(instantDiscount)
        repository.emitTotalAmount((price + tax - instantDiscount).coerceAtLeast(0.0))
    }
}
