/*
 * Drives CartViewModel through one cart of two priced lines, checks every total flow, then applies
 * and removes a flat offer. Koin is started inside the test with the view model's collaborators as
 * singles. Prices are loaded into the shared ProductPriceRepository, and only then is the view
 * model built and given cart items. Totals are read straight from the flows after setCartItems,
 * while the offer changes are awaited with a five-second timeout.
 */
package com.seldaro.commerce.feature.cart

import com.seldaro.commerce.feature.cart.handler.CartHandler
import com.seldaro.commerce.feature.cart.network.CartNetwork
import com.seldaro.commerce.feature.cart.network.ICartNetwork
import com.seldaro.commerce.feature.cart.repository.CartRepository
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.app.AppRepository
import com.seldaro.core.app.AppStateHandler
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.product.model.ProductPrice
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class CartViewModelTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun totalsComeFromLinePricesTaxAndTheAppliedOffer() = runBlocking {
        // Started in the test body rather than in a @Before, but tearDown still stops it after the
        // test.
        startKoin {
            modules(module {
                single { AppRepository() }
                single { AppStateHandler() }
                single { CartRepository() }
                single { CartHandler() }
                single { ProductRepository() }
                single { ProductPriceRepository() }
                single<ICartNetwork> { CartNetwork() }
            })
        }
        // Cart items carry only a priceId and a quantity, so the totals below depend on these
        // prices being found by id.
        ProductPriceRepository.shared().addAll(listOf(
            // 2 x (100 - 20) = 160, plus 18% tax on top
            ProductPrice(mrp = Money.fromDouble(100.0), discount = Money.fromDouble(20.0), tax = 18.0).apply { id = "p1" },
            // tax already included in the price: none added
            ProductPrice(mrp = Money.fromDouble(50.0), tax = 5.0, taxIncluded = 1).apply { id = "p2" },
        ))
        val vm = CartViewModel()

        vm.setCartItems(listOf(CartItem(priceId = "p1", quantity = 2), CartItem(priceId = "p2", quantity = 1)))
        // mrp is 2 × 100 + 1 × 50 = 250, and discount is 2 × 20 = 40, so subtotal is 250 − 40 =
        // 210.
        assertEquals(250.0, vm.mrp.value, 1e-9)
        assertEquals(40.0, vm.discount.value, 1e-9)
        assertEquals(210.0, vm.subtotal.value, 1e-9)
        // Tax is added only for p1: 18% of its 160 line gives 28.8, while p2's 5% is already
        // inside its 50, so the total is 210 + 28.8 = 238.8.
        assertEquals(28.8, vm.tax.value, 1e-9)
        assertEquals(238.8, vm.totalAmount.value, 1e-9)

        vm.applyOffer(Offer(offerAmount = "30"))
        // The offer amount of 30 comes off the total, 238.8 − 30 = 208.8; the value is awaited
        // below 238 rather than read directly, so the test passes whether the update lands during
        // the call or later.
        assertEquals(208.8, withTimeout(5_000) { vm.totalAmount.first { it < 238.0 } }, 1e-9)
        vm.resetOffer()
        // Resetting the offer brings the total back to 238.8, awaited the same way from the other
        // side of 238.
        assertEquals(238.8, withTimeout(5_000) { vm.totalAmount.first { it > 238.0 } }, 1e-9)
    }
}
