/*
 * Holds the variant lists and the selected variant in mutable state flows and exposes them
 * read-only through the interface. Code in the same module pushes new values through the suspend
 * emit methods, and clear resets all three flows to their starting values without a coroutine.
 */
package com.seldaro.commerce.feature.variant.repository

import com.seldaro.core.feature.variant.model.ProductVariant
import com.seldaro.core.feature.variant.model.VariantGroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProductVariantRepository :
    IProductVariantRepository {

    private val _allVariantsState: MutableStateFlow<List<ProductVariant>> = MutableStateFlow(emptyList())
    private val _allGroupsState: MutableStateFlow<List<VariantGroup>> = MutableStateFlow(emptyList())
    /**
     * Starts from a default ProductVariant instead of null, so selectedVariant has a value before
     * any selection is emitted.
     */
    private val _selectedVariantState: MutableStateFlow<ProductVariant> = MutableStateFlow(ProductVariant())

    override val allVariants: StateFlow<List<ProductVariant>> get() = _allVariantsState
    override val allGroups: StateFlow<List<VariantGroup>> get() = _allGroupsState
    override val selectedVariant: StateFlow<ProductVariant> get() = _selectedVariantState

    internal suspend fun emitAllVariantsState(value: List<ProductVariant>) {
        _allVariantsState.emit(value)
    }

    internal suspend fun emitAllGroupsState(value: List<VariantGroup>) {
        _allGroupsState.emit(value)
    }

    internal suspend fun emitSelectedVariantState(value: ProductVariant) {
        _selectedVariantState.emit(value)
    }

    /**
     * Assigns to value directly, so no coroutine is needed; StateFlow skips values equal to the
     * current one, so collectors of a flow that is already empty see no update.
     */
    fun clear(){
        _allVariantsState.value = emptyList()
        _allGroupsState.value = emptyList()
        _selectedVariantState.value = ProductVariant()
    }
}
