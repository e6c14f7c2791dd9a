/*
 * Renders one cart line as a tappable card with the product image, name, description, unit price,
 * a quantity stepper and a line total. The product, available stock and price are looked up on
 * each composition from the cart item's ids, through the view model and the price repository.
 * Stepper presses call the view model's add and remove methods with the product and navigation
 * arguments, and tapping the card passes the product to the caller's onClick. The card holds no
 * state of its own, so the counts and prices shown come from those lookups on the next
 * recomposition.
 */
package com.seldaro.ui.component.commerce

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.button.StepperButton
import com.seldaro.ui.component.card.SeldaroFilledCard
import com.seldaro.ui.component.image.Image
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The caller supplies the view model that resolves products and changes the cart; param is
 * forwarded unchanged to every add and remove call, and onClick does nothing by default.
 */
@Composable
fun CartItemCard(
    cartItem: CartItem,
    viewModel: CartViewModel,
    param: NavArgs = NavArgs(),
    onClick: (Product) -> Unit = {}
) {
    val cartProduct = viewModel.getCartProduct(cartItem)
    // remember keeps the repository reference from the first composition, but the findById lookup
    // below runs again on every recomposition.
    val productPriceRepository = remember { ProductPriceRepository.shared() }
    // selectedPrice may be null, so every price shown below has a fallback.
    val selectedPrice = productPriceRepository.findById(cartItem.priceId)
    val name = cartProduct.name
    val stock = viewModel.getAvailablequantity(cartItem)

    // Modifiers apply in order, so the background and click area sit inside the xs padding rather
    // than covering the full card height.
    SeldaroFilledCard(
        modifier = Modifier
            .fillMaxWidth()
            .height(SeldaroDesignSystem.spacing.logoMedium)
            .padding(SeldaroDesignSystem.spacing.xs)
            .background(
                color = MaterialTheme.colorScheme.surfaceContainerLowest,
                shape = SeldaroDesignSystem.shapes.small
            )
            .clickable { onClick(cartProduct) },
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
            contentColor = MaterialTheme.colorScheme.onSurface,
            disabledContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(90.dp)
                .padding(SeldaroDesignSystem.spacing.sm),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .width(70.dp)
                    .height(70.dp)
            ) {
                Image().content(cartProduct.id)
            }
            // fillMaxWidth here takes only the width left over after the fixed 70 dp image box.
            Column(
                modifier = Modifier.fillMaxHeight()
                    .fillMaxWidth()
                    .padding(start = SeldaroDesignSystem.spacing.sm),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = name,
                    modifier = Modifier.height(SeldaroDesignSystem.spacing.xl),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = cartProduct.description,
                    modifier = Modifier.height(SeldaroDesignSystem.spacing.xl),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(45.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With no price found, both parts fall back to empty and the label shows only
                    // the joining space.
                    val currencySymbol = selectedPrice?.currencySymbol ?: ""
                    val priceText = selectedPrice?.finalPrice?.toString() ?: ""
                    val price = currencySymbol +" "+ priceText
                    // weight(1f) gives the unit price whatever width remains after the fixed-width
                    // stepper row and total text.
                    Text(
                        text = price,
                        modifier = Modifier
                            .height(SeldaroDesignSystem.spacing.xl)
                            .weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Row(
                        modifier = Modifier
                            .height(SeldaroDesignSystem.spacing.huge)
                            .width(SeldaroDesignSystem.spacing.logoLarge),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        val count = cartItem.quantity
                        // The stepper gets the current quantity and the stock figure; any limit on
                        // the count is applied inside StepperButton, not here.
                        StepperButton(
                            count = count,
                            availableCount = stock,
                            onIncrease = remember (viewModel, cartProduct, param) {
                                {
                                    // addToCart takes a trailing callback, and its argument is
                                    // written to the debug log under this component's tag.
                                    viewModel.addToCart(cartProduct, param) {
                                        SeldaroLogger.d("CartItemCard",  "addToCart: $it")
                                    }
                                }
                            },
                            onDecrease = remember (viewModel, cartProduct, param) {
                                {
                                    // Decrease passes no callback and relies on the next
                                    // recomposition to show the new quantity.
                                    viewModel.removeFromCart(cartProduct, param)
                                }
                            }
                        )
                    }
                    // A missing price counts as Money.ZERO, so the total still renders. Converting
                    // to Double prints the amount in Kotlin's Double format, so a value of seven
                    // and a half shows as 7.5 rather than 7.50.
                    val totalPrice = currencySymbol +" "+ ((selectedPrice?.finalPrice ?: Money.ZERO) * cartItem.quantity).toDouble()
                    // The total has a fixed width and is aligned to the end, so its right edge
                    // lines up from card to card.
                    Text(
                        text = totalPrice,
                        modifier = Modifier
                            .height(SeldaroDesignSystem.spacing.xl)
                            .width(SeldaroDesignSystem.spacing.logoMedium)
                            .padding(start = SeldaroDesignSystem.spacing.sm, end = SeldaroDesignSystem.spacing.sm),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.End,
                    )
                }
            }
        }
    }
}
