/*
 * Renders one product as a two-row cart card: an image tile with the product name, then a price
 * label beside a quantity stepper. The quantity comes only from the view model's cartItems state,
 * so the card recomposes on every cart change and shows a stepper change only once cartItems emits
 * it. The price and currency are read at composition from the shared ProductPriceRepository and
 * BusinessConfigHandler. The stepper's add and remove actions go straight to the view model with a
 * fresh NavArgs.
 */
package com.seldaro.ui.component.cart

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.zIndex

import com.seldaro.business.feature.businessConfig.handler.BusinessConfigHandler
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.button.StepperButton
import com.seldaro.ui.component.image.ImageView
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun CartItemCard(product: Product, viewModel: CartViewModel) {
    // Count is this product's quantity in the cart, and 0 while the product has no cart line.
    val count = viewModel.cartItems.collectAsState().value.firstOrNull { it.productId == product.id }?.quantity ?: 0
    // Stacks the header row above the price row, both left-aligned.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The height is fixed, so the name can be cut off by the row even before its line limit.
        // Padding comes before background, so the padding band stays uncoloured. zIndex(1f) draws
        // this row above its zero-index sibling.
        Row(
            Modifier
                .height(SeldaroDesignSystem.spacing.avatar)
                .padding(
                    start = SeldaroDesignSystem.spacing.sm,
                    top = SeldaroDesignSystem.spacing.xs,
                    end = SeldaroDesignSystem.spacing.sm
                )
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surfaceContainerLowest
                )
                .zIndex(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The clip comes after the shaped background, so the image drawn inside also gets the
            // small shape's corners.
            Box(
                modifier = Modifier
                    .size(SeldaroDesignSystem.spacing.minTouch)
                    .background(
                        MaterialTheme.colorScheme.surfaceContainerLow,
                        shape = SeldaroDesignSystem.shapes.small
                    )
                    .clip(SeldaroDesignSystem.shapes.small)
                    .clickable(onClick = {}),
                contentAlignment = Alignment.Center
            ) {
                ImageView(product.id, product.businessId)
            }
            // The name stops at four lines with an ellipsis.
            Text(
                text = product.name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
                modifier = Modifier.padding(start = SeldaroDesignSystem.spacing.sm),
            )
        }
        Row(
            modifier = Modifier
                .padding(
                    start = SeldaroDesignSystem.spacing.sm,
                    end = SeldaroDesignSystem.spacing.sm,
                    bottom = SeldaroDesignSystem.spacing.xs
                )
                .fillMaxWidth()
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The price falls back to 0.0 when the lookup returns null. A finalPrice of 120.0
            // prints as "120.0", since the Double is inserted without formatting.
            Text(
                text = "MRP ${BusinessConfigHandler.shared().getCurrencySymbol()} ${ProductPriceRepository.shared().findById(product.productPriceId)?.finalPrice ?: 0.0}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
            )
            // The cart count goes first and product.quantity second. Of the two lambdas, the first
            // adds and the second removes, so their order matters.
            StepperButton(
                count,
                product.quantity,
                {
                    // The trailing lambda passed to addToCart is empty, so nothing runs after the
                    // add.
                    viewModel.addToCart(product, NavArgs()) {}
                },
                {
                    // Removes one step of this product through the view model. The shown count
                    // changes only after cartItems updates.
                    viewModel.removeFromCart(product, NavArgs())
                },
            )
        }
    }
}
