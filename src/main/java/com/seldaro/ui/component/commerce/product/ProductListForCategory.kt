/*
 * Shows the products of the selected banner category as a grid of product cards. The list comes
 * from the shared ProductCategoryHandler repository flow, and the selection comes from the view
 * model. When the selected id changes, an effect asks the view model to load products, and the
 * grid recomposes whenever the repository flow emits.
 */
package com.seldaro.ui.component.commerce.product

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.inventory.productCategory.handler.ProductCategoryHandler
import com.seldaro.commerce.feature.inventory.productCategory.viewModel.ProductCategoryViewModel
import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.productCategory.model.ProductCategory
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.commerce.ProductCard

@Composable
fun ProductListForCategory(
    onClick: (ProductCategory) -> Unit,
    onClickProduct: (Product) -> Unit,
    viewModel: ProductCategoryViewModel,
    cartViewModel: CartViewModel,
    param: NavArgs? = NavArgs()
) {

    val products = ProductCategoryHandler.shared().repository.products.collectAsState()
    val selected = viewModel.selectedBannerCategory.collectAsState()
    // Reload products whenever the selected banner category changes
    LaunchedEffect(selected.value?.id) {
        // A null selection loads nothing, so the grid keeps whatever list the repository already
        // holds.
        selected.value?.let { viewModel.loadProducts(it) }
    }

    // Adaptive(150.dp) fits as many columns of at least 150dp as the width allows, so a 360dp
    // width gives two 180dp columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.height(900.dp).fillMaxWidth()
    ) {

        // Keying by id ties each cell to its product, and Compose rejects duplicate ids at
        // runtime.
        items(products.value, key = { it.id }) {

            // Each card gets an empty inventory list, an empty string and a no-op callback.
            ProductCard(
                it,
                cartViewModel,
                param,
                listOf<Inventory>(),
                onClickProduct,
                "",
                {}
            ).Content()

        }
    }

}
