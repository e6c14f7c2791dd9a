/*
 * Drives catalogue, cart, order, payment, analytics, pricing and tax jobs against the local
 * backend through the SDK's view models, handlers and networks. Products are made with
 * ProductViewModel, then fed into carts, orders and price calculations, and results that arrive
 * asynchronously are read with await on StateFlows. All tests share the business from
 * CommerceApp.start(), so lookups pick records by name, price or id, and each product name is used
 * only once.
 */
package com.seldaro.commerce.backend

import com.seldaro.commerce.feature.analytics.network.DashboardAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.DashboardAnalyticsRequest
import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsRequest
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.inventory.product.viewModel.ProductViewModel
import com.seldaro.commerce.feature.inventory.productPrice.viewModel.ProductPriceViewModel
import com.seldaro.commerce.feature.order.viewModel.OrderViewModel
import com.seldaro.commerce.feature.payment.viewModel.PaymentViewModel
import com.seldaro.commerce.feature.pricing.calculator.handler.PriceCalculatorHandler
import com.seldaro.commerce.feature.pricing.tier.network.PriceTierNetwork
import com.seldaro.commerce.feature.recommendation.network.RecommendationNetwork
import com.seldaro.core.feature.pricing.model.PriceCalculationRequest
import com.seldaro.core.feature.pricing.network.CreatePriceTierRequest
import com.seldaro.commerce.feature.tax.network.TaxCalculationNetwork
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForProductRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.order.status.OrderStatus
import com.seldaro.core.feature.payment.status.PaymentStatus
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.tax.handler.TaxCalculator
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxableItem
import com.seldaro.core.navigation.NavArgs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Catalogue, cart, order, payment and tax jobs through the SDK's own view models and handlers on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommerceOnBackendTest {
    /**
     * Each new test instance gets the same cached business, so data persists between tests.
     */
    private val business = CommerceApp.start()

    /** Creates a product with its price through ProductViewModel, as the product form does. */
    private fun ProductViewModel.product(name: String, mrp: Double, discount: Double, tax: Double, included: Int, category: String = ""): Product {
        // The last two arguments are the tax-included flag and the full tax rate, which is also
        // passed as two halves; success comes back through the Boolean callback.
        assertTrue(awaitCall<Boolean> {
            createNewProduct(true, name, 10, "", category, "", 0.0, mrp, discount, mrp - discount, mrp - discount, mrp - discount,
                tax / 2, tax / 2, 0.0, "INR", "₹", "INR", included, tax, callBack = it)
        })
        // Waits for the new product to appear in the view model's list, then takes it by name.
        return allProducts.await { list -> list.any { it.name == name } }.first { it.name == name }
    }

    /** Two products in the cart: 2 × (100 − 20) + 18% tax, 1 × 50 tax included. */
    private fun cartWithTwoLines(): Pair<CartViewModel, NavArgs> {
        val products = ProductViewModel(business)
        val pen = products.product("Pen", 100.0, 20.0, 18.0, 0)
        val pad = products.product("Pad", 50.0, 0.0, 5.0, 1)
        val args = NavArgs(userId = CommerceApp.userId, businessId = business.id)
        val cart = CartViewModel()
        // Each add completes before the next, so the cart ends up with two pens and one pad.
        listOf(pen, pen, pad).forEach { p -> assertTrue(awaitCall<Boolean> { cart.addToCart(p, args, it) }) }
        return cart to args
    }

    @Test
    fun pricesAreCreatedAndLoadedAgainForTheBusiness() {
        // Ink at 40.00 with 12% tax; its MRP is the only 40.00 one in the business, which the
        // price lookup below relies on.
        ProductViewModel(business).product("Ink", 40.0, 0.0, 12.0, 0)
        val prices = ProductPriceViewModel()
        // Prices reach the view model's list asynchronously.
        prices.loadPricesForBusiness(business.id)
        val ink = prices.allPrices.await { list -> list.any { it.mrp == Money(4_000) } }.first { it.mrp == Money(4_000) }
        // The stored rate is the full 12%, not one of the halves passed in.
        assertEquals(12.0, ink.tax, 0.0)
        assertNull(prices.error.value)
    }

    @Test
    fun cartTotalsOrderAndPaymentComeFromTheLinesAndPrices() {
        val (cart, args) = cartWithTwoLines()
        // MRP is 2 × 100 + 50 = 250 and the subtotal after the pen's 20 discount is 2 × 80 + 50 =
        // 210; both are read without waiting.
        assertEquals(250.0, cart.mrp.value, 1e-9)
        assertEquals(210.0, cart.subtotal.value, 1e-9)
        // The pens come to 160 × 1.18 = 188.80 and the pad adds 50.00 with its tax included,
        // 238.80 in all; this value is awaited until positive.
        assertEquals(238.8, cart.totalAmount.await { it > 0 }, 1e-9)

        val order = awaitCall<Pair<Boolean, com.seldaro.core.feature.order.model.Order?>> { done ->
            OrderViewModel(business).create(args, cart, cart.cartItems.value) { ok, o -> done(ok to o) }
        }.second!!
        // The order's pending amount equals the cart total, 238.80 in hundredths.
        assertEquals(Money(23_880), order.pendingAmount)
        assertEquals(OrderStatus.PLACED, order.status)

        val payments = PaymentViewModel()
        // The payment is made from NavArgs that name only the business, and its pending amount is
        // the same 23,880 hundredths held as a Long.
        val payment = awaitCall<com.seldaro.core.feature.payment.model.Payment?> { payments.create(NavArgs(selectedBannerBusinessId = business.id), it) }!!
        assertEquals(23_880L, payment.pendingAmount)
        assertEquals(PaymentStatus.CREATED, payment.status)
        assertEquals(payment.id, awaitCall<com.seldaro.core.feature.payment.model.Payment?> { payments.find(payment.id, it) }?.id)
        // An unknown id hands null to the callback rather than raising an error.
        assertNull(awaitCall<com.seldaro.core.feature.payment.model.Payment?> { payments.find("no-such-payment", it) })

        val metrics = runBlocking { DashboardAnalyticsNetwork.shared().getMetricsAsync(DashboardAnalyticsRequest(business.id)).getOrThrow() }
        // One order of 238.80 from one customer; the order above is the only one this class
        // places.
        assertEquals(Triple(1, Money(23_880), 1), Triple(metrics.totalOrders, metrics.totalRevenue, metrics.totalCustomers))
        val stock = runBlocking { InventoryAnalyticsNetwork.shared().getValuationAsync(InventoryAnalyticsRequest(business.id)).getOrThrow() }
        // Ten of each product: (100 − 20) × 10 + 50 × 10.
        assertEquals(Money(130_000), stock.products.filter { it.productName == "Pen" || it.productName == "Pad" }.fold(Money.ZERO) { a, p -> a + p.totalRetailValue })
    }

    @Test
    fun similarProductsShareTheCategory() = runBlocking {
        val products = ProductViewModel(business)
        // Tea and Coffee share the drinks category, while Soap sits in home.
        val tea = products.product("Tea", 10.0, 0.0, 5.0, 0, "drinks")
        val coffee = products.product("Coffee", 12.0, 0.0, 5.0, 0, "drinks")
        products.product("Soap", 3.0, 0.0, 5.0, 0, "home")
        val similar = RecommendationNetwork.shared().getForProductAsync(GetRecommendationsForProductRequest(business.id, tea.id)).getOrThrow()
        // Tea's recommendations hold Coffee alone, leaving out Tea itself and Soap from the other
        // category, and the response has exactly one entry.
        assertEquals(listOf(coffee.id), similar.payload.single().recommendedProducts.map { it.productId })
    }

    @Test
    fun calculatedPriceTakesTheQuantityTierAndAddsTax() {
        val cup = ProductViewModel(business).product("Cup", 100.0, 0.0, 10.0, 0)
        // The tier gives 10% off from 5 units.
        runBlocking { PriceTierNetwork.shared().createAsync(CreatePriceTierRequest(productId = cup.id, minQuantity = 5, discountPercent = 10.0)).getOrThrow() }
        val handler = PriceCalculatorHandler.shared()
        // Quantity 5 sits exactly on the tier minimum, so the tier applies at its lower bound: the
        // tier discount is 50.00 and the 45.00 tax is 10% of the discounted 450.00, not of 500.00.
        handler.calculatePrice(PriceCalculationRequest(cup.id, quantity = 5, businessId = business.id))
        // The handler publishes into its result StateFlow, which is awaited until non-null.
        val priced = handler.result.await { it != null }!!
        // 5 × 100.00 = 500.00, 10% tier off = 450.00, 10% tax = 495.00.
        assertEquals(Triple(Money(5_000), Money(4_500), Money(49_500)), Triple(priced.tierDiscount, priced.taxAmount, priced.finalPrice))
    }

    @Test
    fun serverTaxFollowsTheOnDeviceRules() {
        // Two items, 2 × 100.00 at 18% and one at 50.00 and 5% with quantity left at its default,
        // plus 50.00 shipping and a 10.00 discount, with different store and customer codes.
        val request = TaxCalculationRequest(storeId = "KA", customerAddress = "MH", shippingAmount = Money(5_000), discountAmount = Money(1_000),
            items = listOf(TaxableItem(quantity = 2, unitPrice = Money(10_000), taxRate = 18.0), TaxableItem(unitPrice = Money(5_000), taxRate = 5.0)))
        // The server result must equal TaxCalculator's result as a whole object, so every field
        // has to match, not just the total.
        assertEquals(TaxCalculator.calculate(request), runBlocking { TaxCalculationNetwork.shared().calculateAsync(request).getOrThrow() })
    }
}
