/*
 * Holds business-config screen state in StateFlows, each paired with a read-only view and an
 * internal suspend emitter. selectBusinessConfig and setEditBusinessConfig publish on a background
 * scope, so they return before the value changes; updateCurrency emits in the caller's coroutine.
 * Selecting a config that has a currency symbol also pushes a Currency built from it into
 * selectedBannerCurrency. updateCurrency goes the other way, writing the currency's fields back
 * into the current config. clear resets all nine flows synchronously.
 */
package com.seldaro.business.feature.businessConfig.repository

import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import com.seldaro.core.feature.currency.model.Currency
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.handler.SeldaroScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BusinessConfigRepository : IBusinessConfigRepository {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later select or edit
     * calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("BusinessConfigRepository"))

    private val _businessConfig = MutableStateFlow(BusinessConfig())
    val  businessConfig: StateFlow<BusinessConfig> get() = _businessConfig
    internal suspend fun emitBusinessConfig(value: BusinessConfig) =_businessConfig.emit(value)
    override fun selectBusinessConfig(config: BusinessConfig)
    {
        // Launched on the multi-threaded Default dispatcher, so reading businessConfig.value right
        // after this call may still give the old config. Two quick calls have no guaranteed emit
        // order.
        scope.launch {
            _businessConfig.emit(config)
            // An empty symbol leaves the banner currency untouched, so it keeps the previous
            // selection.
            if (config.currencySymbol.isNotEmpty()) {
                val currency = Currency(currencySymbol = config.currencySymbol, code = config.currencyCode)
                currency.id = config.currencyId
                _selectedBannerCurrency.emit(currency)
            }
        }
    }

    private val _editBusinessConfig = MutableStateFlow(BusinessConfig())
    val  editBusinessConfig: StateFlow<BusinessConfig> get() = _editBusinessConfig
    internal suspend fun emitEditBusinessConfig(value: BusinessConfig) =_editBusinessConfig.emit(value)
    override fun setEditBusinessConfig(cust: BusinessConfig?)
    {
        scope.launch {
            // A null argument is ignored, and the previous edit config stays.
            cust?.let { _editBusinessConfig.emit(it) }
        }
    }
    private val _selectedBannerCurrency = MutableStateFlow(Currency())
    val  selectedBannerCurrency: StateFlow<Currency> get() = _selectedBannerCurrency
    internal suspend fun emitSelectedBannerCurrency(value: Currency) =_selectedBannerCurrency.emit(value)
    override suspend fun updateCurrency(value: Currency?)
    {
        // With a null currency, the current config is re-emitted unchanged, and StateFlow drops
        // equal values, so collectors see nothing.
        var config = businessConfig.value
        if(value != null)
            // The copy replaces only the id, code and symbol, then passes through preserveBase
            // with the current config.
            config = businessConfig.value.copy(currencyId = value.id, currencyCode = value.code, currencySymbol = value.currencySymbol).preserveBase(businessConfig.value)

        value?.let {
            _selectedBannerCurrency.emit(it)
        }
        _businessConfig.emit(config)
    }

    private val _allProducts = MutableStateFlow<List<Product>>(ArrayList())
    val  allProducts: StateFlow<List<Product>> get() = _allProducts
    internal suspend fun emitAllProducts(value:List<Product>) =_allProducts.emit(value)

    /**
     * StateFlow compares values with equals, so mutating this list in place and emitting the same
     * instance will not notify collectors; emit a new list.
     */
    private val _allBusinessConfig = MutableStateFlow<ArrayList<BusinessConfig>>(ArrayList())
    val  allBusinessConfig: StateFlow<ArrayList<BusinessConfig>> get() = _allBusinessConfig
    internal suspend fun emitAllBusinessConfig(value: ArrayList<BusinessConfig>) =_allBusinessConfig.emit(value)

    private val _allUnFilteredBusinessConfig = MutableStateFlow<ArrayList<BusinessConfig>>(ArrayList())
    val  allUnFilteredBusinessConfig: StateFlow<ArrayList<BusinessConfig>> get() = _allUnFilteredBusinessConfig
    internal suspend fun emitAllUnFilteredBusinessConfig(value: ArrayList<BusinessConfig>) =_allUnFilteredBusinessConfig.emit(value)


    private val _searchQuery = MutableStateFlow("")
    val  searchQuery: StateFlow<String> get() = _searchQuery
    internal suspend fun emitSearchQuery(value:String) =_searchQuery.emit(value)

    private val _allCurrency = MutableStateFlow<List<Currency>>(ArrayList())
    val  allCurrency: StateFlow<List<Currency>> get() = _allCurrency
    internal suspend fun emitAllCurrency(value:List<Currency>) =_allCurrency.emit(value)



    private val _lastSyncDate = MutableStateFlow<String?>(null)
    val  lastSyncDate: StateFlow<String?> get() = _lastSyncDate
    internal suspend fun emitLastSyncDate(value:String?) =_lastSyncDate.emit(value)

    /**
     * Assigning .value is synchronous, unlike the launched setters, so a pending
     * selectBusinessConfig launch can refill businessConfig after clear returns.
     */
    fun clear(){
        _searchQuery.value = ""
        _lastSyncDate.value = null
        _allBusinessConfig.value = ArrayList()
        _allCurrency.value = ArrayList()
        _selectedBannerCurrency.value = Currency()
        _allUnFilteredBusinessConfig.value = ArrayList()
        _businessConfig.value = BusinessConfig()
        _allProducts.value = ArrayList()
        _editBusinessConfig.value = BusinessConfig()
    }
}
