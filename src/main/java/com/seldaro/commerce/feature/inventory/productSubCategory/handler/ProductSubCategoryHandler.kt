/*
 * Holds the shared sub-category handler, taken from the Koin root scope, which exposes the
 * repository and passes fetch requests on to its attached view model.
 */
package com.seldaro.commerce.feature.inventory.productSubCategory.handler

import com.seldaro.commerce.feature.inventory.productSubCategory.repository.ProductSubCategoryRepository
import com.seldaro.commerce.feature.inventory.productSubCategory.viewModel.ProductSubCategoryViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class ProductSubCategoryHandler : DomainHandler<ProductSubCategoryViewModel>(){

    companion object{
        fun shared(): ProductSubCategoryHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    val repository: ProductSubCategoryRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    fun fetchAllProductSubCategory(){
        // Does nothing when no view model is attached.
        viewModel?.fetchAll()
    }
}
