/*
 * Compose UI tests for CartItemCard over a real CartViewModel. cartWith starts Koin with the core
 * module and the repositories and handlers the card and view model resolve. On the cart network it
 * replaces only updateCartItem, so each update is recorded in saved and echoed back as the result.
 * It then seeds one price, publishes a business config carrying the currency symbol and loads the
 * given cart lines before the card is composed. tearDown stops Koin so the next test can start a
 * fresh graph.
 */
package com.seldaro.ui.component.cart

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.business.feature.businessConfig.handler.BusinessConfigHandler
import com.seldaro.business.feature.businessConfig.repository.BusinessConfigRepository
import com.seldaro.commerce.feature.cart.handler.CartHandler
import com.seldaro.commerce.feature.cart.network.CartNetwork
import com.seldaro.commerce.feature.cart.network.ICartNetwork
import com.seldaro.commerce.feature.cart.repository.CartRepository
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.di.coreModule
import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.ui.core.mediaFile.handler.MediaFileHandler
import com.seldaro.ui.core.mediaFile.network.MediaFileNetwork
import com.seldaro.ui.core.mediaFile.repository.MediaFileRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class CartItemCardTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Every cart line passed to updateCartItem, in call order.
     */
    private val saved = mutableListOf<CartItem>()
    /**
     * productPriceId pr1 matches the price seeded in cartWith, and id p1 matches the productId of
     * the cart line in the stepper test.
     */
    private val product = Product(name = "Green Tea", quantity = 10, productPriceId = "pr1").apply { id = "p1" }

    @After
    fun tearDown() {
        stopKoin()
    }

    /** A cart view model over a stand-in network that saves every updated line as sent. */
    private fun cartWith(vararg lines: CartItem): CartViewModel {
        // startKoin fails while another Koin application is running, so each test calls cartWith
        // once and relies on tearDown to stop it.
        startKoin {
            modules(coreModule, module {
                single { CartRepository() }
                single { CartHandler() }
                single { ProductRepository() }
                single { ProductPriceRepository() }
                single { BusinessConfigRepository() }
                single { BusinessConfigHandler() }
                single { MediaFileRepository() }
                single { MediaFileHandler() }
                single { MediaFileNetwork() }
                single<ICartNetwork> {
                    // Every other call is delegated to a real CartNetwork; updateCartItem answers
                    // at once with the request itself.
                    object : ICartNetwork by CartNetwork() {
                        override fun updateCartItem(request: CartItem, onResult: (CartItem?) -> Unit) {
                            saved += request
                            onResult(request)
                        }
                    }
                }
            })
        }
        // The only price for pr1 is 80.0, which the card shows as 80.00.
        ProductPriceRepository.shared().addAll(listOf(ProductPrice(finalPrice = Money.fromDouble(80.0)).apply { id = "pr1" }))
        val vm = CartViewModel()
        // Runs both calls to completion before the view model is returned, so the config and lines
        // are in place before the card composes.
        runBlocking {
            BusinessConfigHandler.shared().repository.emitBusinessConfig(BusinessConfig(currencySymbol = "Rs"))
            vm.setCartItems(lines.toList())
        }
        return vm
    }

    @Test
    fun showsTheCurrencyAndThePrice() {
        val vm = cartWith()
        rule.setContent { CartItemCard(product, vm) }

        // Rs comes from the emitted business config and 80.00 from the seeded price.
        rule.onNodeWithText("MRP Rs 80.00").assertExists()
    }

    @Test
    fun stepperShowsAndChangesTheCartQuantity() {
        // The existing line for product p1 has quantity 3.
        val vm = cartWith(CartItem(productId = "p1", priceId = "pr1", quantity = 3).apply { id = "line1" })
        rule.setContent { CartItemCard(product, vm) }

        rule.onNodeWithText("3").assertExists()
        // One tap on increase moves the quantity from 3 to 4.
        rule.onNodeWithContentDescription("increase quantity").performClick()
        // The change reaches the screen asynchronously, so the test polls for up to 5,000 ms until
        // a node with text 4 appears.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("4").fetchSemanticsNodes().isNotEmpty() }
        // Exactly one update was sent, and it carried 4, so the tap sent neither the old quantity
        // nor a duplicate.
        assertEquals(listOf(4), saved.map { it.quantity })
    }
}
