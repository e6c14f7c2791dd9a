/*
 * Connects product price screens to the repository and reports load failures as a message.
 * loadPricesForBusiness launches a retrieve call in the view model scope; its callback merges
 * results into the repository, which allPrices forwards, so the UI sees new prices through the
 * repository flow rather than a return value. The error flow keeps the last failure until a
 * successful load or clearError resets it.
 */
package com.seldaro.commerce.feature.inventory.productPrice.viewModel

import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.RetrieveProductPriceRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Exposes product price state from [ProductPriceRepository]; the network layer is used inside this ViewModel.
 */
class ProductPriceViewModel : AppViewModel() {
    /**
     * Resolved from Koin the same way as ProductPriceRepository.shared().
     */
    val repository: ProductPriceRepository = KoinPlatform.getKoin().get<ProductPriceRepository>()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val allPrices: StateFlow<List<ProductPrice>> get() = repository.allPrices

    fun clearError() {
        _error.value = null
    }

    fun findById(id: String): ProductPrice? = repository.findById(id)

    /** Loads prices for a business from API and populates the repository. */
    fun loadPricesForBusiness(businessId: String) {
        val request = RetrieveProductPriceRequest(businessId = businessId)
        scope.launch {
            ProductPriceNetwork.shared().retrieve(request) { list ->
                if (list == null) {
                    SeldaroLogger.e("ProductPriceViewModel", "loadPricesForBusiness: null response")
                    // On failure the repository is left untouched, so previously loaded prices
                    // stay visible.
                    _error.value = "Failed to load prices"
                } else {
                    _error.value = null
                    // An empty list leaves existing prices as they are, and merging by id keeps
                    // prices absent from the response rather than removing them.
                    if (list.isNotEmpty()) {
                        repository.addAll(list)
                    }
                }
            }
        }
    }
}
