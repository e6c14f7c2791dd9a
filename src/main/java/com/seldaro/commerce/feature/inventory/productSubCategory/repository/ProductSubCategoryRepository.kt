/*
 * Keeps in-memory product sub-category state in four StateFlows, each exposed read-only through
 * the interface. Code in the same module pushes lists and selections through the internal emit
 * methods. The public setters launch their updates on a private background scope, and clear resets
 * every flow at once.
 */
package com.seldaro.commerce.feature.inventory.productSubCategory.repository

import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ProductSubCategoryRepository : IProductSubCategoryRepository{

    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later setter calls still
     * run.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ProductSubCategoryRepository")
    )

    /**
     * Starts as an empty list. A StateFlow skips a value equal to its current one, so re-emitting
     * identical content does not notify collectors.
     */
    private val _subCategoryLiveData: MutableStateFlow<List<ProductSubCategory>> = MutableStateFlow(arrayListOf())
    override val allSubCategory: StateFlow<List<ProductSubCategory>> = _subCategoryLiveData

     private val _allSubCategoryForCategoryState: MutableStateFlow<List<ProductSubCategory>> = MutableStateFlow(arrayListOf())
     override val allSubCategoryForCategory: StateFlow<List<ProductSubCategory>> = _allSubCategoryForCategoryState

    private val _selectedBannerSubCategoryState: MutableStateFlow<ProductSubCategory?> = MutableStateFlow(null)
    override val selectedBannerSubCategory: StateFlow<ProductSubCategory?> = _selectedBannerSubCategoryState

    private val _editSubCategoryLiveData: MutableStateFlow<ProductSubCategory?> = MutableStateFlow(null)
    override val editSubCategory: StateFlow<ProductSubCategory?> = _editSubCategoryLiveData


    internal suspend fun emitSubCategoryLiveData(value: List<ProductSubCategory>){
        _subCategoryLiveData.emit(value)
    }

    internal suspend fun emitAllSubCategoryForCategoryState(value: List<ProductSubCategory>){
        _allSubCategoryForCategoryState.emit(value)
    }

    internal suspend fun emitSelectedBannerSubCategoryState(value: ProductSubCategory){
        _selectedBannerSubCategoryState.emit(value)
    }

    internal suspend fun emitEditSubCategoryLiveData(value: ProductSubCategory){
        _editSubCategoryLiveData.emit(value)
    }

    /**
     * Returns before the value is set. Two quick calls launch separate coroutines on
     * Dispatchers.Default, and their completion order is not guaranteed.
     */
    override fun setEditSubCategory(value: ProductSubCategory) {
        scope.launch {
            _editSubCategoryLiveData.emit(value)
        }
    }

    override fun setSelectedSubCategory(value: ProductSubCategory) {
        scope.launch {
            _selectedBannerSubCategoryState.emit(value)
        }
    }

    /**
     * Writes the values directly instead of going through the scope, so a setter coroutine that is
     * still pending can overwrite a cleared selection afterwards.
     */
    fun clear(){
        _subCategoryLiveData.value = arrayListOf()
        _allSubCategoryForCategoryState.value = arrayListOf()
        _selectedBannerSubCategoryState.value = null
        _editSubCategoryLiveData.value = null
    }
}
