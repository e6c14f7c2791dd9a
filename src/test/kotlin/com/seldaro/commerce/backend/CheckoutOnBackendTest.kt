/*
 * Drives checkout-side jobs against the local backend through the SDK's networks, view models and
 * Koin container: coupon checks and use, a return taken through its statuses to a refund, tax and
 * payment-gateway settings, a capped paid subscription, and a marketplace order rated from
 * reviews. Every test shares the one business that CommerceApp.start() creates on first use, so
 * records from earlier tests stay in place, and lookups pick records by name or id. Callback-style
 * calls are bridged with awaitCall and StateFlow results are read with await, and either one fails
 * the test after ten seconds without a value.
 */
package com.seldaro.commerce.backend

import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.inventory.product.viewModel.ProductViewModel
import com.seldaro.commerce.feature.marketplace.network.AddToCartRequest
import com.seldaro.commerce.feature.marketplace.network.MarketplaceNetwork
import com.seldaro.commerce.feature.order.network.OrderNetwork
import com.seldaro.commerce.feature.order.viewModel.OrderViewModel
import com.seldaro.commerce.feature.payment.config.network.PaymentGatewayConfigNetwork
import com.seldaro.commerce.feature.pricing.calculator.network.PriceCalculatorNetwork
import com.seldaro.commerce.feature.returnpolicy.network.ReturnPolicyNetwork
import com.seldaro.commerce.feature.returns.network.ReturnNetwork
import com.seldaro.commerce.feature.review.network.ProductReviewNetwork
import com.seldaro.commerce.feature.storefront.network.StorefrontNetwork
import com.seldaro.commerce.feature.subscription.viewModel.SubscriptionViewModel
import com.seldaro.commerce.feature.tax.network.TaxConfigNetwork
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.coupon.model.CouponCode
import com.seldaro.core.feature.coupon.network.ApplyCouponCodeRequest
import com.seldaro.core.feature.coupon.network.CouponCodeNetwork
import com.seldaro.core.feature.coupon.network.CreateCouponCodeRequest
import com.seldaro.core.feature.coupon.network.GetCouponUsageHistoryRequest
import com.seldaro.core.feature.coupon.network.RetrieveCouponCodeRequest
import com.seldaro.core.feature.coupon.network.ValidateCouponCodeRequest
import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.order.network.RetrieveOrderRequest
import com.seldaro.core.feature.order.status.OrderStatus
import com.seldaro.core.feature.payment.config.network.CreatePaymentGatewayConfigRequest
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import com.seldaro.core.feature.pricing.model.PriceCalculationRequest
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.returnpolicy.network.CreateReturnPolicyRequest
import com.seldaro.core.feature.returns.model.ReturnItem
import com.seldaro.core.feature.returns.network.CreateReturnRequestBody
import com.seldaro.core.feature.returns.network.ReturnActionRequest
import com.seldaro.core.feature.returns.status.ReturnStatus
import com.seldaro.core.feature.review.network.CreateProductReviewRequest
import com.seldaro.core.feature.subscription.model.Subscription
import com.seldaro.core.feature.subscription.model.SubscriptionPlan
import com.seldaro.core.feature.tax.network.CreateTaxConfigRequest
import com.seldaro.core.feature.tax.network.RetrieveTaxConfigRequest
import com.seldaro.core.navigation.NavArgs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Coupons, returns, store configurations, paid subscriptions and the marketplace through the SDK's own networks and view models on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CheckoutOnBackendTest {
    /**
     * The first call in the test JVM starts the backend, signs in and creates the business; every
     * later call, including the one each new test instance makes, gets that same cached business
     * back.
     */
    private val business = CommerceApp.start()

    /**
     * Creates a product through a fresh ProductViewModel and returns the stored copy, so the
     * caller gets the id the backend assigned. Stock is 10, the discounted price mrp − discount is
     * passed in three places, the tax rate is passed as two halves and also whole, and the
     * tax-included flag is 0.
     */
    private fun product(name: String, mrp: Double, discount: Double, tax: Double): Product {
        val products = ProductViewModel(business)
        // createNewProduct reports success through its Boolean callback, and awaitCall blocks for
        // it, so a false result fails the assertion and a missing callback fails on the timeout.
        assertTrue(awaitCall<Boolean> {
            products.createNewProduct(true, name, 10, "", "", "", 0.0, mrp, discount, mrp - discount, mrp - discount, mrp - discount,
                tax / 2, tax / 2, 0.0, "INR", "₹", "INR", 0, tax, callBack = it)
        })
        // The product list fills asynchronously, so this waits until the name appears; names must
        // stay unique across tests, because the shared business keeps every earlier product and
        // first() takes the first match in list order.
        return products.allProducts.await { list -> list.any { it.name == name } }.first { it.name == name }
    }

    @Test
    fun couponIsValidatedAndAppliedByTheHandlersRules() = runBlocking {
        val coupons = CouponCodeNetwork.shared()
        // Money counts hundredths here: Money(10_000) is the 100.00 minimum order and Money(2_500)
        // the 25.00 cap on the discount.
        coupons.createAsync(CreateCouponCodeRequest(CouponCode.create(business.id, "SAVE10", "Ten off", discountValue = 10.0,
            minimumOrderValue = Money(10_000), maximumDiscount = Money(2_500)))).getOrThrow()
        // The code is sent in lower case yet matches SAVE10, so the lookup ignores case; the
        // 300.00 order clears the 100.00 minimum.
        val ok = coupons.validateAsync(ValidateCouponCodeRequest("save10", business.id, "c1", Money(30_000))).getOrThrow()
        // 10% of 300.00 is 30.00, capped at 25.00.
        assertEquals(true to Money(2_500), ok.valid to ok.discountAmount)
        // A 50.00 order is below the minimum, but the call itself still succeeds and reports valid
        // = false, unlike an unknown code, which fails the call outright.
        assertEquals(false, coupons.validateAsync(ValidateCouponCodeRequest("SAVE10", business.id, "c1", Money(5_000))).getOrThrow().valid)
        // This records c1's use on order o1: 10% of 150.00 is 15.00, under the cap.
        assertEquals(Money(1_500), coupons.applyAsync(ApplyCouponCodeRequest("SAVE10", business.id, "c1", "o1", Money(15_000))).getOrThrow().payload!!.discountApplied)
        // Once a customer by default; another customer may still use it.
        assertTrue(coupons.applyAsync(ApplyCouponCodeRequest("SAVE10", business.id, "c1", "o2", Money(15_000))).isFailure)
        // c2 gets 20.00 off 200.00; this and the o1 use are the only applies that succeed, so
        // validations and the refused apply must not raise usedCount.
        coupons.applyAsync(ApplyCouponCodeRequest("SAVE10", business.id, "c2", "o3", Money(20_000))).getOrThrow()
        // Retrieving by code and business yields the coupon id that the usage history is keyed on.
        val coupon = coupons.retrieveAsync(RetrieveCouponCodeRequest(code = "SAVE10", businessId = business.id)).getOrThrow().payload!!
        assertEquals(2, coupon.usedCount)
        // History lists the uses in the order they were applied, each with the discount it got.
        assertEquals(listOf(Money(1_500), Money(2_000)), coupons.getUsageHistoryAsync(GetCouponUsageHistoryRequest(coupon.id, business.id)).getOrThrow().payload!!.map { it.discountApplied })
        assertTrue(coupons.validateAsync(ValidateCouponCodeRequest("NOPE", business.id, "c1", Money(30_000))).isFailure)
        // The price calculator takes the same coupon: 10% of 200.00 for a customer who hasn't used it.
        val lamp = product("Lamp", 200.0, 0.0, 0.0)
        // c1 and c2 have spent their use, hence c3; the 200.00 price clears the 100.00 minimum and
        // 20.00 stays under the 25.00 cap, so the final price is 180.00.
        val priced = PriceCalculatorNetwork.shared().calculatePriceAsync(PriceCalculationRequest(lamp.id, customerId = "c3", couponCode = "SAVE10")).getOrThrow()
        assertEquals(Money(2_000) to Money(18_000), priced.couponDiscount to priced.finalPrice)
    }

    /**
     * Takes one return from REQUESTED through APPROVED and received to REFUNDED; a refund before
     * approval and a rejection after approval must both fail.
     */
    @Test
    fun returnIsRefundedFromTheOrderLinesLessTheRestockingFee() = runBlocking {
        // Price 100.00 less a 20.00 discount, with 18% tax on top.
        val pen = product("Nib", 100.0, 20.0, 18.0)
        // NavArgs carry the signed-in user and the shared business to the cart and order view
        // models.
        val args = NavArgs(userId = CommerceApp.userId, businessId = business.id)
        val cart = CartViewModel()
        // Each add must report true before the next one starts, so the two adds never overlap.
        repeat(2) { assertTrue(awaitCall<Boolean> { cart.addToCart(pen, args, it) }) }
        val orders = OrderViewModel(business)
        // create answers through a two-argument callback; it is folded into a Pair so awaitCall
        // can wait on one value, and the order must not be null.
        val order = awaitCall<Pair<Boolean, Order?>> { done -> orders.create(args, cart, cart.cartItems.value) { ok, o -> done(ok to o) } }.second!!
        // The status change is confirmed by its callback before the list is reloaded.
        assertTrue(awaitCall<Boolean> { orders.updateStatus(order, OrderStatus.CONFIRMED, it) })
        orders.loadOrders(args)
        // The reload is asynchronous, so this waits until the order shows up as CONFIRMED.
        assertEquals(OrderStatus.CONFIRMED, orders.allOrders.await { list -> list.any { it.id == order.id && it.status == OrderStatus.CONFIRMED } }.first { it.id == order.id }.status)
        // Pages count from 0: the next page after the first is empty, not the first again.
        orders.loadMore(args)
        // hasMorePages turning false marks that the next page was fetched and came back empty.
        orders.hasMorePages.await { !it }
        // Exactly one copy of the order means loadMore appended nothing.
        assertEquals(1, orders.allOrders.value.count { it.id == order.id })

        // The policy must exist before the return is made, since the refund amount is already set
        // on the new request.
        ReturnPolicyNetwork.shared().createAsync(CreateReturnPolicyRequest(business.id, restockingFeePercent = 10.0)).getOrThrow()
        // ReturnNetwork is taken from the Koin container rather than a shared() accessor.
        val returns = SeldaroKoin.get<ReturnNetwork>()
        // The cart line's id is passed as the line id of the returned item.
        val line = cart.cartItems.value.first()
        val request = returns.createAsync(CreateReturnRequestBody(order.id, CommerceApp.userId, business.id,
            items = listOf(ReturnItem(line.id, pen.id, quantity = 1)), reason = "DAMAGED")).getOrThrow().payload!!
        // One of two lines at (100 − 20) × 1.18 = 94.40, less 10% restocking = 84.96.
        assertEquals(ReturnStatus.REQUESTED to Money(8_496), request.status to request.refundAmount)
        // The same request, naming the return and the business, drives every state change below.
        val id = ReturnActionRequest(request.id, business.id)
        // A return still in REQUESTED cannot be refunded yet.
        assertTrue(returns.refundAsync(id).isFailure)
        assertEquals(ReturnStatus.APPROVED, returns.approveAsync(id).getOrThrow().payload!!.status)
        // Once approved, the return can no longer be rejected.
        assertTrue(returns.rejectAsync(id).isFailure)
        // Receiving the goods sits between approval and refund; only its success is checked.
        returns.receiveAsync(id).getOrThrow()
        // The refund pays out the 84.96 fixed when the return was created.
        assertEquals(ReturnStatus.REFUNDED to Money(8_496), returns.refundAsync(id).getOrThrow().payload!!.let { it.status to it.refundAmount })
        // With only part of the order returned, the order becomes PARTIALLY_REFUNDED; orders are
        // fetched for the user and business and picked out by id.
        assertEquals(OrderStatus.PARTIALLY_REFUNDED, OrderNetwork.shared().retrieveAsync(RetrieveOrderRequest(CommerceApp.userId, business.id)).getOrThrow()
            .payload!!.first { it.id == order.id }.status)
        // Actions on an unknown return id fail.
        assertTrue(returns.approveAsync(ReturnActionRequest("no-such-return", business.id)).isFailure)
        // Asking to return 3 units of the line must fail; this request leaves the user and
        // business fields at their defaults.
        assertTrue(returns.createAsync(CreateReturnRequestBody(order.id, items = listOf(ReturnItem(line.id, pen.id, quantity = 3)))).isFailure)
    }

    @Test
    fun storeConfigurationsAreReadBackAsOneRecord() = runBlocking {
        val tax = TaxConfigNetwork.shared()
        // Stores an 18% GST config with a tax id number; retrieval returns the config itself, and
        // the number comes back unchanged.
        tax.createAsync(CreateTaxConfigRequest(business.id, "", "GST", "29ABCDE1234F1Z5", 18.0)).getOrThrow()
        assertEquals("29ABCDE1234F1Z5", tax.retrieveAsync(RetrieveTaxConfigRequest(business.id)).getOrThrow().taxIdNumber)
        // An unknown business has no tax config, so retrieval fails.
        assertTrue(tax.retrieveAsync(RetrieveTaxConfigRequest("no-such-business")).isFailure)

        val gateways = PaymentGatewayConfigNetwork.shared()
        // A gateway with no keys is still stored but flagged as not configured, and testing it
        // fails.
        val bare = gateways.createAsync(CreatePaymentGatewayConfigRequest(business.id, gateway = PaymentGateway.STRIPE)).getOrThrow().payload!!
        assertEquals(false, bare.isConfigured)
        assertTrue(gateways.testAsync(bare.id, business.id).isFailure)
        // With a key id and secret the gateway counts as configured, and a successful test stamps
        // lastTestedAt.
        val keyed = gateways.createAsync(CreatePaymentGatewayConfigRequest(business.id, gateway = PaymentGateway.RAZORPAY, keyId = "rzp_test_1", keySecret = "s3cret")).getOrThrow().payload!!
        assertTrue(keyed.isConfigured)
        assertTrue(gateways.testAsync(keyed.id, business.id).getOrThrow().payload!!.lastTestedAt.isNotBlank())
        // Both gateways stay on record for the business; the set comparison ignores their order
        // and any repeats.
        assertEquals(setOf(PaymentGateway.STRIPE, PaymentGateway.RAZORPAY), gateways.retrieveAsync(business.id, "").getOrThrow().payload.map { it.gateway }.toSet())
    }

    @Test
    fun paidSubscriptionStartsWithAPendingInvoiceUpToThePlanLimit() {
        val vm = SubscriptionViewModel(CommerceApp.userId)
        // The plan costs 299.00 and takes one subscriber; no trial days are given, so the
        // subscription starts ACTIVE.
        val plan = awaitCall<SubscriptionPlan> { vm.createPlan(business.id, "Tea club", price = 299.0, maxSubscribers = 1, onSuccess = it) }
        val sub = awaitCall<Subscription> { vm.subscribe(plan.id, business.id, onSuccess = it) }
        assertEquals("ACTIVE", sub.status)
        // A second subscribe goes over maxSubscribers = 1; awaitCall returns only when onError
        // fires, so a success here would surface as a ten-second timeout.
        awaitCall<String> { vm.subscribe(plan.id, business.id, onError = it) }
        vm.loadInvoices(sub.id)
        // Invoices load asynchronously; single() also asserts that exactly one invoice was made.
        val invoice = vm.invoices.await { it.isNotEmpty() }.single()
        // The invoice bills the 299.00 plan price, waits unpaid as PENDING and ends with the
        // subscription's current period.
        assertEquals(Triple(Money(29_900), "PENDING", sub.currentPeriodEnd), Triple(invoice.amount, invoice.status, invoice.periodEnd))
    }

    @Test
    fun marketplaceOrderIsFoundByItsIdAndTheStorefrontRatesFromReviews() = runBlocking {
        // Mug at 50.00 with 5% tax.
        val mug = product("Mug", 50.0, 0.0, 5.0)
        val market = MarketplaceNetwork.shared()
        // Two units go into the marketplace cart.
        market.addToCartAsync(AddToCartRequest(mug.id, business.id, 2)).getOrThrow()
        // The checkout request names only the payment method, yet the order holds the two mugs
        // from the cart.
        val order = market.checkoutAsync(CheckoutRequest(paymentMethod = "COD")).getOrThrow()
        // The subtotal is 2 × 50.00 = 100.00 without the 5% tax, and itemCount counts units.
        assertEquals(Money(10_000) to 2, order.subtotal to order.itemCount)
        // The order detail is looked up by the orderId the checkout returned.
        assertEquals(order.orderId, market.getOrderDetailAsync(order.orderId).getOrThrow().orderId)

        val reviews = SeldaroKoin.get<ProductReviewNetwork>()
        listOf(4, 5).forEach { reviews.createAsync(CreateProductReviewRequest(productId = mug.id, businessId = business.id, rating = it)).getOrThrow() }
        // The storefront rating is the exact mean of 4 and 5, and the zero delta demands an exact
        // 4.5.
        assertEquals(4.5, StorefrontNetwork.shared().getProductDetailAsync(mug.id).getOrThrow().rating, 0.0)
    }
}
