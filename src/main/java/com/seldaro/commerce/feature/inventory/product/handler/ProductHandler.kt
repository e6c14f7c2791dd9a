/*
 * Resolves the product repository through Koin and provides helpers for product lists: text and
 * category filtering, effective price, availability and stock level. The helpers read only their
 * arguments and never touch repository state, so they work on any list a caller passes in.
 */
package com.seldaro.commerce.feature.inventory.product.handler

import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.product.viewModel.ProductViewModel
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class ProductHandler : DomainHandler<ProductViewModel>() {

    companion object {
        fun shared(): ProductHandler {
            return KoinPlatform.getKoin().get<ProductHandler>()
        }
    }

    val repository: ProductRepository

    init {
        repository = KoinPlatform.getKoin().get<ProductRepository>()
    }

    fun filterByName(
        products: List<Product>,
        query: String,
    ): List<Product> {
        // A blank query means no filtering, so the input list comes back unchanged.
        if (query.isBlank()) return products

        // Matches the query anywhere in the name or the description, ignoring case, so "SHIRT"
        // matches "T-shirt".
        return products.filter { product ->
            product.name.contains(query, ignoreCase = true) ||
                    product.description.contains(query, ignoreCase = true)
        }
    }

    fun filterByCategory(
        products: List<Product>,
        categoryId: String,
    ): List<Product> {
        // Unlike filterByName, a blank category returns nothing instead of everything.
        if (categoryId.isBlank()) return emptyList()
        return products.filter { it.categoryId == categoryId }
    }


    fun calculateEffectivePrice(
        mrp: Double,
        discount: Double,
        tax: Double,
        taxIncluded: Int,
    ): Double {
        // A discount larger than mrp is clamped to 0, so the price never goes negative.
        val priceAfterDiscount = (mrp - discount).coerceAtLeast(0.0)

        // Only 0 adds tax, and any other value means tax is already included. For example, mrp
        // 100, discount 20, tax 18 and taxIncluded 0 give 80 + 0.18 × 80 = 94.4.
        return if (taxIncluded == 0) {
            priceAfterDiscount + (tax / 100 * priceAfterDiscount)
        } else {
            priceAfterDiscount
        }
    }

    fun checkAvailability(product: Product): Boolean {
        // When manageInventory is 0, stock is not tracked, so the product counts as available
        // whatever its quantity.
        return product.manageInventory == 0 || product.quantity > 0

    }

    fun categorizeStockLevel(
        product: Product,
        lowStockThreshold: Long = 5,
    ): StockLevel {
        // Stock that is not tracked is always reported as in stock.
        if (product.manageInventory == 0) return StockLevel.IN_STOCK

        // With the default threshold of 5, a quantity of 0 gives OUT_OF_STOCK, 3 or 5 gives
        // LOW_STOCK and 6 gives IN_STOCK.
        return when {
            product.quantity <= 0 -> StockLevel.OUT_OF_STOCK
            product.quantity <= lowStockThreshold -> StockLevel.LOW_STOCK
            else -> StockLevel.IN_STOCK
        }
    }

}
