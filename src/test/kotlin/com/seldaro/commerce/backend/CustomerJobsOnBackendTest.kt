/*
 * Drives customer jobs against the local backend: invoices built from sales, a subscription from
 * trial to cancel, wishlists, wallets and review summaries. Networks come from the Koin container
 * or their shared() accessors, and view models are built for the signed-in user. Callback results
 * are bridged with awaitCall and StateFlow changes are waited for with await. Every test works on
 * the one business from CommerceApp.start(), so records persist from test to test.
 */
package com.seldaro.commerce.backend

import com.seldaro.commerce.feature.cart.network.CartNetwork
import com.seldaro.commerce.feature.invoice.network.InvoiceNetwork
import com.seldaro.commerce.feature.review.network.ProductReviewNetwork
import com.seldaro.commerce.feature.sale.network.SaleNetwork
import com.seldaro.commerce.feature.subscription.viewModel.SubscriptionViewModel
import com.seldaro.commerce.feature.wallet.viewModel.WalletViewModel
import com.seldaro.commerce.feature.wishlist.viewModel.WishlistViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceRequest
import com.seldaro.core.feature.invoice.network.RetrieveSingleInvoiceRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.review.network.CreateProductReviewRequest
import com.seldaro.core.feature.review.network.GetReviewSummaryRequest
import com.seldaro.core.feature.sale.network.CreateSaleRequest
import com.seldaro.core.feature.subscription.model.Subscription
import com.seldaro.core.feature.subscription.model.SubscriptionPlan
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Invoices, subscriptions, wishlists, wallets and reviews through the SDK's own networks and view models on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CustomerJobsOnBackendTest {
    private val business = CommerceApp.start()

    @Test
    fun invoiceIsNumberedAndTotalledFromItsSales() = runBlocking {
        val sales = SeldaroKoin.get<SaleNetwork>()
        // Two sales, 2 × 100.00 and 1 × 50.00, each taxed at a tenth of quantity × price: 20.00
        // and 5.00.
        val ids = listOf(2 to 10_000L, 1 to 5_000L).map { (qty, price) ->
            sales.createAsync(CreateSaleRequest(businessId = business.id, quantity = qty, salePrice = Money(price), tax = Money(price * qty / 10))).getOrThrow().payload!!.id
        }
        val cart = SeldaroKoin.get<CartNetwork>()
        // The sale ids go in as one comma-separated string, with a 10.00 instant discount.
        val invoice = cart.createCustomerInvoiceAsync(CreateCustomerInvoiceRequest(businessId = business.id, saleIds = ids.joinToString(","),
            instantDiscount = Money(1_000))).getOrThrow().payload!!
        // Numbering starts at 1 for the business, which assumes no earlier invoice exists for it.
        assertEquals(1L, invoice.invoiceNumber)
        // The total is quantity × price summed, 200.00 + 50.00 = 250.00, without tax.
        assertEquals(Money(25_000), invoice.totalPrice)
        // The final price adds the 25.00 tax and takes off the 10.00 discount: 250 + 25 − 10 =
        // 265.00.
        assertEquals(Money(26_500), invoice.finalPrice)
        // The next invoice, over the first sale alone, is numbered 2.
        assertEquals(2L, cart.createCustomerInvoiceAsync(CreateCustomerInvoiceRequest(businessId = business.id, saleIds = ids[0])).getOrThrow().payload!!.invoiceNumber)
        // retrieveSingle is keyed on invoiceId rather than id and answers through a callback, so
        // it is wrapped for awaitCall.
        assertEquals(invoice.id, awaitCall { done -> runBlocking { InvoiceNetwork.shared().retrieveSingle(RetrieveSingleInvoiceRequest(invoice.invoiceId)) { done(it) } } }?.payload?.id)
        // An unknown invoice id hands null to the callback.
        assertNull(awaitCall { done -> runBlocking { InvoiceNetwork.shared().retrieveSingle(RetrieveSingleInvoiceRequest(42L)) { done(it) } } })
    }

    @Test
    fun subscriptionRunsFromTrialThroughPauseToCancel() {
        val vm = SubscriptionViewModel(CommerceApp.userId)
        // Seven trial days make the new subscription start as TRIAL.
        val plan = awaitCall<SubscriptionPlan> { vm.createPlan(business.id, "Coffee club", price = 499.0, trialDays = 7, onSuccess = it) }
        val sub = awaitCall<Subscription> { vm.subscribe(plan.id, business.id, onSuccess = it) }
        assertEquals("TRIAL", sub.status)
        // Pause reports success with no value, which is adapted to Unit for awaitCall.
        awaitCall<Unit> { vm.pauseSubscription(sub.id, onSuccess = { it(Unit) }) }
        // The view model's list already shows PAUSED when the callback fires, so no reload is
        // needed.
        assertEquals("PAUSED", vm.subscriptions.value.single().status)
        // cancelAtPeriodEnd = false ends the subscription at once.
        awaitCall<Unit> { vm.cancelSubscription(sub.id, cancelAtPeriodEnd = false, onSuccess = { it(Unit) }) }
        vm.loadSubscriptions(business.id)
        // After the reload the list must hold just this subscription, now CANCELLED.
        assertEquals("CANCELLED", vm.subscriptions.await { it.singleOrNull()?.status == "CANCELLED" }.single().status)
        // Pausing an unknown id must reach onError; otherwise awaitCall times out.
        awaitCall<String> { vm.pauseSubscription("nope", onError = it) }
    }

    @Test
    fun wishlistKeepsEachProductOnce() {
        val vm = WishlistViewModel(CommerceApp.userId)
        val list = awaitCall { vm.createWishlist(business.id, "Birthday", onSuccess = it) }
        // Adding p1 twice leaves a single entry.
        repeat(2) { awaitCall<Unit> { done -> vm.addItem(list.id, "p1", "Pen", onSuccess = { done(Unit) }) } }
        awaitCall<Unit> { done -> vm.addItem(list.id, "p2", "Pad", onSuccess = { done(Unit) }) }
        // Items keep their insertion order, with no repeats.
        assertEquals(listOf("p1", "p2"), vm.wishlists.value.single().items.map { it.productId })
        awaitCall<Unit> { done -> vm.removeItem(list.id, "p1", onSuccess = { done(Unit) }) }
        vm.loadWishlists(business.id)
        // The reload shows the removal made on the server.
        assertEquals(listOf("p2"), vm.wishlists.await { it.isNotEmpty() }.single().items.map { it.productId })
    }

    @Test
    fun reloadClearsASelectedWishlistDeletedElsewhere() {
        val vm = WishlistViewModel(CommerceApp.userId)
        val list = awaitCall { vm.createWishlist(business.id, "Gone", onSuccess = it) }
        vm.selectWishlist(list)
        // A second view model deletes the list, so the first one's state changes only when it
        // reloads.
        awaitCall<Unit> { done -> WishlistViewModel(CommerceApp.userId).deleteWishlist(list.id, onSuccess = { done(Unit) }) }
        vm.loadWishlists(business.id)
        // Reloading drops the selection because the list no longer holds it.
        assertNull(vm.selectedWishlist.await { it == null })
    }

    @Test
    fun walletCreationEndsTheCreatingState() {
        val vm = WalletViewModel()
        vm.createWallet(CommerceApp.userId, business.id, "c3", "INR", "₹")
        // Waits for isCreating to be false again after the create call.
        assertEquals(false, vm.isCreating.await { !it })
    }

    @Test
    fun walletIsCreatedAndItsBalanceRead() {
        val vm = WalletViewModel()
        vm.createWallet(CommerceApp.userId, business.id, "c1", "INR", "₹")
        val first = vm.wallet.await { it != null }!!
        vm.addFunds(first.id, 5_000)
        // Waits until the wallet shows the added 5,000.
        vm.wallet.await { it?.balance == 5_000L }
        // A second wallet, for c2, replaces the one the view model holds.
        vm.createWallet(CommerceApp.userId, business.id, "c2", "INR", "₹")
        vm.wallet.await { it?.id != first.id }
        // Reading the first wallet's balance swaps it back in, with its 5,000 kept on the server.
        vm.getBalance(first.id)
        assertEquals(5_000L, vm.wallet.await { it?.id == first.id }!!.balance)
        assertNull(vm.error.value)
    }

    @Test
    fun reviewSummaryAveragesTheRatings() = runBlocking {
        val reviews = SeldaroKoin.get<ProductReviewNetwork>()
        // Reviews rated 5 and 3 for product id p9.
        listOf(5, 3).forEach { reviews.createAsync(CreateProductReviewRequest(productId = "p9", businessId = business.id, rating = it)).getOrThrow() }
        val summary = reviews.getSummaryAsync(GetReviewSummaryRequest("p9")).getOrThrow().payload!!
        // The mean is (5 + 3) / 2 = 4.0.
        assertEquals(4.0, summary.averageRating, 0.0)
        assertEquals(2, summary.totalReviews)
        // The distribution has an entry for every rating from 1 to 5, with zero for ratings nobody
        // gave.
        assertEquals(mapOf(1 to 0, 2 to 0, 3 to 1, 4 to 0, 5 to 1), summary.ratingDistribution)
    }
}
