package com.seldaro.commerce.feature.inventory.productCategory.handler

import com.seldaro.commerce.feature.inventory.productCategory.repository.ProductCategoryRepository
import com.seldaro.commerce.feature.inventory.productCategory.viewModel.ProductCategoryViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.productCategory.model.ProductCategory
import com.seldaro.core.handler.DomainHandler

/// Handler for product category operations and selection
class ProductCategoryHandler : DomainHandler<ProductCategoryViewModel>() {

    /**
     * Resolved once when the handler is built; later calls reuse this instance.
     */
    val repository: ProductCategoryRepository = SeldaroKoin.get<ProductCategoryRepository>()

    companion object {
        /**
         * Each call resolves from the Koin root factory; it is the same handler only if it is
         * registered as a single instance.
         */
        fun shared() = SeldaroKoin.get<ProductCategoryHandler>()
    }

    /// Callback for when user creates a new category
    var onCreateNewCategory: ((ProductCategory) -> Unit)? = null

    /// Callback for when user selects an existing category
    var onSelectCategory: ((ProductCategory) -> Unit)? = null

    /// Select a category for navigation
    fun selectCategoryForNavigation(category: ProductCategory) {
        // Kept on the repository, so anyone reading that repository sees this selection.
        repository.selectedBannerCategoryForNavigation = category
    }

    /// Get selected category for navigation
    fun getSelectedCategoryForNavigation(): ProductCategory? =
        repository.selectedBannerCategoryForNavigation
}
