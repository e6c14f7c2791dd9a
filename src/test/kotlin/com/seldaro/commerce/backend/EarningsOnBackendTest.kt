/*
 * Drives commission, payout, referral, wallet-transaction, currency-exchange and promotion flows
 * through the commerce SDK's networks, handlers and view models, and asserts on what comes back.
 * Each test gets a business from CommerceApp.start through the class field. The payout and
 * referral tests call placeOrder to build a real order by creating a product, adding it to a cart
 * and placing the order. Result-returning calls are unwrapped with getOrThrow, and callback APIs
 * are bridged with awaitCall. Observable state is polled with await until a predicate holds, so
 * assertions run only after the asynchronous reply has arrived.
 */
package com.seldaro.commerce.backend

import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.commission.network.CommissionNetwork
import com.seldaro.commerce.feature.currency.exchange.handler.CurrencyExchangeHandler
import com.seldaro.commerce.feature.inventory.product.viewModel.ProductViewModel
import com.seldaro.commerce.feature.order.viewModel.OrderViewModel
import com.seldaro.commerce.feature.payout.network.CreatePayoutAccountRequest
import com.seldaro.commerce.feature.payout.network.PayoutNetwork
import com.seldaro.commerce.feature.payout.network.UpdatePayoutAccountRequest
import com.seldaro.commerce.feature.promotion.handler.PromotionHandler
import com.seldaro.commerce.feature.referral.network.ReferralNetwork
import com.seldaro.commerce.feature.transaction.viewModel.TransactionViewModel
import com.seldaro.commerce.feature.wallet.viewModel.WalletViewModel
import com.seldaro.core.feature.commission.network.CreateCommissionEarningRequest
import com.seldaro.core.feature.commission.network.CreateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.CreatePayoutRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsRequest
import com.seldaro.core.feature.commission.network.UpdateEarningStatusRequest
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusRequest
import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyRequest
import com.seldaro.core.feature.currency.exchange.network.CreateExchangeRateRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.payout.network.CreatePayoutBatchRequest
import com.seldaro.core.feature.payout.network.PayoutAccountActionResponse
import com.seldaro.core.feature.payout.network.RetrievePayoutAccountRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutBatchRequest
import com.seldaro.core.feature.payout.status.PayoutStatus
import com.seldaro.core.feature.promotion.network.CreatePromoBannerRequest
import com.seldaro.core.feature.referral.network.ApplyReferralCodeRequest
import com.seldaro.core.feature.referral.network.CompleteReferralRequest
import com.seldaro.core.feature.referral.network.CreateReferralProgramRequest
import com.seldaro.core.feature.referral.network.CreateReferralRequest
import com.seldaro.core.feature.transaction.model.TransactionStatus
import com.seldaro.core.feature.transaction.network.ProcessRefundRequest
import com.seldaro.core.feature.transaction.network.TransactionNetwork
import com.seldaro.core.feature.transaction.network.VerifyTransactionRequest
import com.seldaro.core.navigation.NavArgs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Commissions, payouts, referrals, transactions, exchange rates and promotions through the SDK's own networks on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class EarningsOnBackendTest {
    /**
     * JUnit 4 builds a new instance of the class for each test method, so this initializer runs
     * before every test. Each test then works against the business it returns, whose id scopes
     * most of the requests below.
     */
    private val business = CommerceApp.start()

    /** An order for the user's cart with one more product in it, as the order screen places it. */
    private fun placeOrder(name: String): Order {
        val products = ProductViewModel(business)
        assertTrue(awaitCall<Boolean> {
            // The callback must report true before the product list is searched. Only the name is
            // read back later: the lookup below finds the product by name. With a name already
            // used in this business, first could pick the older product.
            products.createNewProduct(true, name, 10, "", "", "", 0.0, 100.0, 0.0, 100.0, 100.0, 100.0, 0.0, 0.0, 0.0, "INR", "₹", "INR", 1, 0.0, callBack = it)
        })
        // await returns the product list once some product with this name is in it, and first
        // picks that product out of the same snapshot.
        val product = products.allProducts.await { list -> list.any { it.name == name } }.first { it.name == name }
        // The cart and the order are tied to the signed-in user and this business through these
        // args.
        val args = NavArgs(userId = CommerceApp.userId, businessId = business.id)
        val cart = CartViewModel()
        // The order is built from cart.cartItems.value, so the add must have finished and reported
        // true before create runs.
        assertTrue(awaitCall<Boolean> { cart.addToCart(product, args, it) })
        // create reports through a two-argument callback. The two values are packed into a Pair so
        // awaitCall can return one value, and second!! throws if no order came back.
        return awaitCall<Pair<Boolean, Order?>> { done -> OrderViewModel(business).create(args, cart, cart.cartItems.value) { ok, o -> done(ok to o) } }.second!!
    }

    @Test
    fun commissionIsEarnedAtTheRuleRateAndPaidOut() = runBlocking {
        val net = CommissionNetwork.shared()
        // A rate of 5.0 and a minimum order value of Money(10_000) set both expected commission
        // amounts below.
        val rule = net.createRuleAsync(CreateCommissionRuleRequest(business.id, rate = 5.0, minOrderValue = Money(10_000))).getOrThrow().payload!!
        val earned = net.createEarningAsync(CreateCommissionEarningRequest(business.id, "aff1", rule.id, "o1", Money(20_000))).getOrThrow().payload!!
        val small = net.createEarningAsync(CreateCommissionEarningRequest(business.id, "aff1", rule.id, "o2", Money(5_000))).getOrThrow().payload!!
        // Worked numbers the test expects: 5% of 20_000 is 1_000 for o1. o2, at 5_000, is under
        // the 10_000 minimum and earns Money.ZERO.
        assertEquals(Money(1_000) to Money.ZERO, earned.commissionAmount to small.commissionAmount)
        // An earning cannot jump straight to PAID. Only the earning moved to APPROVED next is
        // picked up by the payout.
        assertTrue(net.updateEarningStatusAsync(UpdateEarningStatusRequest(small.id, business.id, "PAID")).isFailure)
        net.updateEarningStatusAsync(UpdateEarningStatusRequest(earned.id, business.id, "APPROVED")).getOrThrow()
        // No earning ids are named, and the requested 99_999 is not what comes back. The payout
        // amount is expected to be the approved earnings, here the single 1_000, with that
        // earning's id listed.
        val payout = net.createPayoutAsync(CreatePayoutRequest(business.id, "aff1", Money(99_999), "BANK")).getOrThrow().payload!!
        assertEquals(Money(1_000) to listOf(earned.id), payout.amount to payout.earningIds)
        // Naming an earning that is already in a payout must fail, so an earning is paid out at
        // most once.
        assertTrue(net.createPayoutAsync(CreatePayoutRequest(business.id, "aff1", Money(1_000), "BANK", listOf(earned.id))).isFailure)
        // A payout cannot go straight to COMPLETED. The next line moves it through PROCESSING
        // first.
        assertTrue(net.updatePayoutStatusAsync(UpdatePayoutStatusRequest(payout.id, business.id, "COMPLETED")).isFailure)
        // forEach sends the two status changes one after the other, in list order, each with the
        // reference UTR1.
        listOf("PROCESSING", "COMPLETED").forEach { net.updatePayoutStatusAsync(UpdatePayoutStatusRequest(payout.id, business.id, it, "UTR1")).getOrThrow() }
        // Completing the payout is expected to turn its earning to PAID, which this status filter
        // checks.
        val paid = net.retrieveEarningsAsync(RetrieveCommissionEarningsRequest(business.id, "aff1", status = "PAID")).getOrThrow().payload
        assertEquals(listOf(earned.id), paid.map { it.id })
        assertTrue(net.createEarningAsync(CreateCommissionEarningRequest(business.id, "aff1", "no-such-rule", "o3", Money(20_000))).isFailure)
    }

    @Test
    fun payoutAccountsAndBatchesOfSettledOrders() = runBlocking {
        val net = PayoutNetwork.shared()
        // Two accounts for one seller let the default flag and deletion be checked against each
        // other.
        val first = net.createAccountAsync(CreatePayoutAccountRequest("seller1", "Bank A", "1111")).getOrThrow().payload!!
        val second = net.createAccountAsync(CreatePayoutAccountRequest("seller1", "Bank B", "2222")).getOrThrow().payload!!
        assertEquals("Bank A", awaitCall { done -> net.retrieveAccount(RetrievePayoutAccountRequest(id = first.id)) { done(it) } }!!.payload!!.bankName)
        // For an unknown id, retrieveAccount answers through its callback with null instead of a
        // response.
        assertNull(awaitCall<PayoutAccountActionResponse?> { done -> net.retrieveAccount(RetrievePayoutAccountRequest(id = "no-such-account"), done) })
        awaitCall { done -> net.updateAccount(UpdatePayoutAccountRequest(first.id, isDefault = true)) { done(it) } }!!
        // Making the second account default after the first leaves the second as the default, as
        // the listing below expects.
        awaitCall { done -> net.updateAccount(UpdatePayoutAccountRequest(second.id, isDefault = true)) { done(it) } }!!
        awaitCall { done -> net.deleteAccount(RetrievePayoutAccountRequest(id = first.id)) { done(it) } }!!
        val left = net.listAccountsAsync(RetrievePayoutAccountRequest(sellerId = "seller1")).getOrThrow().payload!!
        // Only the second account is left after the delete, and it is still the default.
        assertEquals(listOf(second.id to true), left.map { it.id to it.isDefault })

        val order = placeOrder("Payout Lamp")
        // The batch settles the listed order, and its amount is expected to equal that order's
        // pendingAmount.
        val batch = net.createBatchAsync(CreatePayoutBatchRequest("seller1", settledOrders = listOf(order.id))).getOrThrow().payload!!
        assertEquals(order.pendingAmount, batch.amount)
        // One unknown order id makes the whole batch create fail.
        assertTrue(net.createBatchAsync(CreatePayoutBatchRequest("seller1", settledOrders = listOf("no-such-order"))).isFailure)
        // As with commission payouts, a batch cannot go straight to COMPLETED but can move to
        // PROCESSING.
        assertTrue(net.updateBatchAsync(UpdatePayoutBatchRequest(batch.id, PayoutStatus.COMPLETED)).isFailure)
        assertEquals(PayoutStatus.PROCESSING, net.updateBatchAsync(UpdatePayoutBatchRequest(batch.id, PayoutStatus.PROCESSING)).getOrThrow().payload!!.status)
    }

    @Test
    fun referralCodeIsAppliedOnceAndRewardsComeFromTheOrder() = runBlocking {
        val net = ReferralNetwork.shared()
        // The referrer earns a percentage, 10.0, of the order. The referee gets a fixed value of
        // 50.0, which the final assertion expects as Money(5_000).
        val program = net.createProgramAsync(CreateReferralProgramRequest(business.id, "Friends", referrerRewardType = "PERCENTAGE", referrerRewardValue = 10.0,
            refereeRewardValue = 50.0)).getOrThrow().payload!!
        val referral = net.createReferralAsync(CreateReferralRequest(business.id, program.id, "referrer-1")).getOrThrow().payload!!
        // The code is expected to begin with REF- followed by the referrer id in upper case.
        assertTrue(referral.referralCode.startsWith("REF-REFERRER"))
        // The referrer cannot apply their own code.
        assertTrue(net.applyReferralCodeAsync(ApplyReferralCodeRequest(business.id, referral.referralCode, "referrer-1")).isFailure)
        assertEquals("ACCEPTED", net.applyReferralCodeAsync(ApplyReferralCodeRequest(business.id, referral.referralCode, "friend-1")).getOrThrow().payload!!.status)
        // A code that has been accepted once is spent, so a second friend is refused.
        assertTrue(net.applyReferralCodeAsync(ApplyReferralCodeRequest(business.id, referral.referralCode, "friend-2")).isFailure)
        // Completing a referral needs a real order, so an unknown order id fails.
        assertTrue(net.completeReferralAsync(CompleteReferralRequest(referral.id, business.id, "no-such-order")).isFailure)
        val order = placeOrder("Referral Mug")
        val done = net.completeReferralAsync(CompleteReferralRequest(referral.id, business.id, order.id)).getOrThrow().payload!!
        // Worked rewards: the referrer gets percentOf(10.0) of the order's pendingAmount, and the
        // referee gets the fixed 50.0, read back as Money(5_000).
        assertEquals(Triple("COMPLETED", order.pendingAmount.percentOf(10.0), Money(5_000)), Triple(done.status, done.referrerRewardAmount, done.refereeRewardAmount))
    }

    @Test
    fun walletPaymentIsDebitedAndRefundedUpToWhatWasPaid() {
        // Only the network calls are wrapped in runBlocking. The view models publish through
        // wallet and transaction, which are polled with await.
        val wallets = WalletViewModel()
        wallets.createWallet(CommerceApp.userId, business.id, "payer", "INR", "₹")
        // await returns the wallet once the one whose customerId is payer is published.
        val wallet = wallets.wallet.await { it?.customerId == "payer" }!!
        wallets.addFunds(wallet.id, 5_000)
        // Waiting for a balance of 5_000 makes sure the funds are in before the payment.
        wallets.wallet.await { it?.balance == 5_000L }
        val vm = TransactionViewModel()
        vm.processPayment(wallet.id, "o1", 2_000, "WALLET", businessId = business.id)
        val paid = vm.transaction.await { it != null }!!
        // Worked numbers: a balance of 5_000 less the 2_000 payment leaves 3_000.
        assertEquals(Triple(TransactionStatus.COMPLETED, 5_000L, 3_000L), Triple(paid.status, paid.balanceBefore, paid.balanceAfter))
        val net = TransactionNetwork.shared()
        runBlocking {
            // Refunds are capped at what was paid, so 2_500 against a 2_000 payment fails.
            assertTrue(net.processRefundAsync(ProcessRefundRequest(paid.transactionId, 2_500)).isFailure)
            // A 1_500 refund takes the wallet from 3_000 back to 4_500.
            assertEquals(4_500L, net.processRefundAsync(ProcessRefundRequest(paid.transactionId, 1_500)).getOrThrow().payload!!.balanceAfter)
            // Only 500 of the payment is still refundable, so 1_000 fails.
            assertTrue(net.processRefundAsync(ProcessRefundRequest(paid.transactionId, 1_000)).isFailure)
            assertEquals(paid.transactionId, net.verifyTransactionAsync(VerifyTransactionRequest(paid.transactionId)).getOrThrow().payload!!.transactionId)
            // Verifying an unknown transaction id fails.
            assertTrue(net.verifyTransactionAsync(VerifyTransactionRequest("no-such-transaction")).isFailure)
        }
    }

    @Test
    fun conversionUsesTheStoredRateOrItsInverse() {
        val handler = CurrencyExchangeHandler()
        // Only the USD to INR rate, 80.0, is stored.
        handler.createRate(CreateExchangeRateRequest("USD", "INR", 80.0))
        // Conversion starts only after the rate shows up in rates.
        handler.repository.rates.await { rates -> rates.any { it.fromCurrency == "USD" } }
        handler.convert(ConvertCurrencyRequest(Money(250), "USD", "INR", business.id))
        // Worked number: 250 at 80.0 is 20_000.
        assertEquals(Money(20_000), handler.repository.lastConversion.await { it != null }!!.convertedAmount)
        // No INR to USD rate is stored, so the inverse of the stored rate is expected: 8_000
        // divided by 80.0 is 100.
        handler.convert(ConvertCurrencyRequest(Money(8_000), "INR", "USD", business.id))
        // The predicate on fromCurrency INR skips the earlier USD conversion that lastConversion
        // still holds.
        assertEquals(Money(100), handler.repository.lastConversion.await { it?.fromCurrency == "INR" }!!.convertedAmount)
    }

    @Test
    fun aDeletedRateLeavesTheRates() {
        val handler = CurrencyExchangeHandler()
        handler.createRate(CreateExchangeRateRequest("EUR", "GBP", 0.85))
        // The rate's id is read from the stored list, because deleteRate takes an id.
        val rate = handler.repository.rates.await { rates -> rates.any { it.fromCurrency == "EUR" } }.first { it.fromCurrency == "EUR" }
        handler.deleteRate(rate.id)
        // There is no assertion here. The test relies on await returning only once the deleted id
        // is gone from rates.
        handler.repository.rates.await { rates -> rates.none { it.id == rate.id } }
    }

    @Test
    fun bannersAreReadBackByPosition() {
        val promotions = PromotionHandler.shared()
        promotions.createBanner(CreatePromoBannerRequest(business.id, title = "Top sale"))
        // One after the other, as a person adds them: each create adds to the list as it stood when its reply came.
        promotions.allBanners.await { it.isNotEmpty() }
        promotions.createBanner(CreatePromoBannerRequest(business.id, title = "Footer", position = "BOTTOM"))
        promotions.allBanners.await { it.size >= 2 }
        // Retrieving by TOP narrows allBanners to one banner. The first banner gave no position
        // and is still expected under TOP.
        promotions.retrieveBanners(business.id, "TOP")
        assertEquals(listOf("Top sale"), promotions.allBanners.await { it.size == 1 }.map { it.title })
    }
}
