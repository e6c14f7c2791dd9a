/*
 * Exposes product bundle state as read-only flows: the full bundle list and one selected bundle.
 */
package com.seldaro.commerce.feature.bundle.repository

import com.seldaro.core.feature.bundle.model.ProductBundle
import kotlinx.coroutines.flow.StateFlow

interface IProductBundleRepository {
    val allBundles: StateFlow<List<ProductBundle>>
    val selectedBundle: StateFlow<ProductBundle>
}
