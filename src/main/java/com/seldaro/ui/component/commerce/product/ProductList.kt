/*
 * Shows the view model's products as a horizontally scrolling row, 400 dp tall, that recomposes
 * whenever the collected product list changes. Each entry builds a ProductCard with the shared
 * cart view model, nav args and click handler, then renders it through Content().
 */
package com.seldaro.ui.component.commerce.product

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.inventory.product.viewModel.ProductViewModel
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.commerce.ProductCard

@Composable
fun ProductList(
    viewModel: ProductViewModel,
    cartViewModel: CartViewModel,
    param: NavArgs = NavArgs(),
    onClick: (Product) -> Unit
) {
    val allProducts = viewModel.allProducts.collectAsState()
    LazyRow(modifier = Modifier.height(400.dp)) {
        // Keys must be unique ids: a repeated id makes LazyRow throw, and stable keys keep each
        // item's state with the same product when the list reorders.
        items(items = allProducts.value, key = { it.id }) { product ->
            ProductCard(
                product,
                cartViewModel,
                param,
                emptyList(),
                onClick,
                "",
                remember<(Product) -> Unit> { {} }
            ).Content()
        }
    }
}
