/*
 * Exposes product variants, variant groups and the currently selected variant as read-only
 * StateFlows that collectors observe for the latest value.
 */
package com.seldaro.commerce.feature.variant.repository

import com.seldaro.core.feature.variant.model.ProductVariant
import com.seldaro.core.feature.variant.model.VariantGroup
import kotlinx.coroutines.flow.StateFlow

interface IProductVariantRepository {

    val allVariants: StateFlow<List<ProductVariant>>

    val allGroups: StateFlow<List<VariantGroup>>

    val selectedVariant: StateFlow<ProductVariant>
}
