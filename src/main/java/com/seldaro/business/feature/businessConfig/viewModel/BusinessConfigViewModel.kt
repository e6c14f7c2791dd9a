/*
 * Exposes business-configuration state kept in a shared repository and drives the network calls
 * that load, create and update that configuration. The read-only StateFlow properties forward
 * straight to the repository, so views observe repository state while the methods here write to
 * it. Each network method starts loading, launches on scope and stops loading first thing in its
 * response callback, before checking the payload. fetchBusinessConfig chains into fetchAllCurrency
 * on success, and updateCurrency chains a successful update into a fresh fetch, so a currency
 * change reloads both the config and the currency list. Search filters the unfiltered list held by
 * the repository and republishes the result.
 */
package com.seldaro.business.feature.businessConfig.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.businessConfig.handler.BusinessConfigHandler
import com.seldaro.business.feature.businessConfig.network.BusinessConfigNetwork
import com.seldaro.business.feature.businessConfig.repository.BusinessConfigRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import com.seldaro.core.feature.businessConfig.network.CreateBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.FetchBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.UpdateBusinessConfigRequest
import com.seldaro.core.feature.currency.model.Currency
import com.seldaro.core.feature.currency.network.FetchAllCurrencyRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class BusinessConfigViewModel : AppViewModel() {
    /**
     * Taken from the handler's shared instance, so other code using that handler reads and writes
     * the same flows this view model emits to.
     */
    val repository: BusinessConfigRepository = BusinessConfigHandler.shared().repository

    val allBusinessConfig: StateFlow<ArrayList<BusinessConfig>>
        get() = repository.allBusinessConfig
    val allCurrency: StateFlow<List<Currency>>
        get() = repository.allCurrency
    val selectedBannerCurrency: StateFlow<Currency>
        get() = repository.selectedBannerCurrency
    val businessConfig: StateFlow<BusinessConfig>
        get() = repository.businessConfig
    val editBusinessConfig: StateFlow<BusinessConfig?>
        get() = repository.editBusinessConfig
    val searchQuery: StateFlow<String>
        get() = repository.searchQuery

    /**
     * Both steps run in one coroutine, so the repository call finishes before updateBusinessConfig
     * builds its request from selectedBannerCurrency.value; only a successful update leads to
     * fetchBusinessConfig.
     */
    fun updateCurrency(value: Currency?){
        scope.launch {
            repository.updateCurrency(value)
            this@BusinessConfigViewModel.updateBusinessConfig {
                if (it){
                    fetchBusinessConfig()
                }
            }
        }
    }

    /**
     * The emit is launched while performSearch runs at once with the argument, so filtering never
     * waits for or reads the stored query.
     */
    override fun changeSearchQuery(value: String) {
        scope.launch {
            repository.emitSearchQuery(value)
        }
        performSearch(value)
    }

    override fun performSearch(value: String) {
        // Lowercased once so matching is a case-insensitive substring test on symbol, code and
        // business id; for example "us" matches code "USD", and an empty query matches every entry
        // because contains("") is true.
        val searchQueryText = value.lowercase()

        scope.launch {
            // Filters the unfiltered list rather than allBusinessConfig, so each query starts from
            // the full set and successive narrowing searches do not compound.
            val filteredList = repository.allUnFilteredBusinessConfig.value.filter {
                it.currencySymbol.lowercase().contains(searchQueryText) ||
                        it.currencyCode.lowercase().contains(searchQueryText) ||
                        it.businessId.lowercase().contains(searchQueryText)
            } as ArrayList<BusinessConfig>
            repository.emitAllBusinessConfig(filteredList)
        }

    }

    fun editBusinessConfig(value: BusinessConfig?) {
        repository.setEditBusinessConfig(value)
    }

    fun fetchBusinessConfig() {
        this@BusinessConfigViewModel.startLoading()
        val request = FetchBusinessConfigRequest(
            BusinessHandler.shared().myBusinessId,
            AuthHandler.shared().userId,
            ""
        )
        scope.launch {
            BusinessConfigNetwork.shared().retrieveBusinessConfig(request) { response ->
                this@BusinessConfigViewModel.stopLoading()
                val payload = response?.payload
                // A payload with an empty id counts as no config and is only logged.
                if (payload != null && payload.id.isNotEmpty()) {
                    val businessConfig = payload
                    // fetchAllCurrency is called outside this coroutine, so storing the config and
                    // starting the currency fetch have no guaranteed order between them.
                    scope.launch {
                        repository.selectBusinessConfig(businessConfig)
                        editBusinessConfig(businessConfig)
                    }
                    this@BusinessConfigViewModel.fetchAllCurrency()
                } else {
                    SeldaroLogger.e("BusinessConfigViewModel", "fetchBusinessConfig: null or empty config in response")
                }
            }
        }
    }

    fun fetchAllCurrency() {
        this@BusinessConfigViewModel.startLoading()
        // Takes the business id from myBusiness.value.id, whereas fetchBusinessConfig uses
        // myBusinessId.
        val request = FetchAllCurrencyRequest(
            BusinessHandler.shared().repository.myBusiness.value.id,
            AuthHandler.shared().userId,
            ""
        )
        scope.launch {
            BusinessConfigNetwork.shared().retrieveAllCurrency(request) { response ->
                this@BusinessConfigViewModel.stopLoading()
                val payload = response?.payload
                if (!payload.isNullOrEmpty()) {
                    scope.launch {
                        repository.emitAllCurrency(payload)
                        // Every currency whose symbol equals the config's non-empty symbol is
                        // emitted as the banner currency, so with two "$" entries and a "$" config
                        // the second one is left selected; with no match the selection is
                        // unchanged.
                        for (currency in payload) {
                            val businessConfig = businessConfig.value
                            if (businessConfig != null) {
                                val businessConfigCategorySymbol = businessConfig.currencySymbol
                                // An empty or null symbol on the config skips matching entirely.
                                if (businessConfigCategorySymbol != null && businessConfigCategorySymbol.isNotEmpty()) {
                                    if (currency.currencySymbol == businessConfig.currencySymbol) {
                                        repository.emitSelectedBannerCurrency(currency)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    SeldaroLogger.e(
                        "BusinessConfigViewModel",
                        "fetchAllCurrency: null or empty currency list in response"
                    )
                }
            }
        }
    }

    fun createNewBusinessConfig(
        name: String,
        dialCode: String,
        mobile: String,
        email: String,
        barcode: String,
        callBack: (Boolean) -> Unit
    ) {

        // Argument order here is user id then business id, the reverse of the fetch requests.
        val request = CreateBusinessConfigRequest(
            AuthHandler.shared().userId,
            BusinessHandler.shared().repository.myBusiness.value.id,
            name,
            dialCode,
            mobile,
            email,
            barcode,
            AuthHandler.shared().deviceId
        )

        this.startLoading()
        scope.launch {
            BusinessConfigNetwork.shared().createBusinessConfig(request) { response ->
                this@BusinessConfigViewModel.stopLoading()
                val payload = response?.payload
                if (payload != null && payload.id.isNotEmpty()) {
                    // The caller's callback runs before the new config is emitted to the
                    // repository, so it cannot rely on businessConfig already holding it.
                    callBack(true)
                    scope.launch {
                        BusinessConfigHandler.shared().repository.emitBusinessConfig(payload)
                    }
                } else {
                    callBack(false)
                }
            }
        }
    }

    /**
     * Sends only the selected banner currency; the id guard returns false with no request and
     * without starting the loading indicator.
     */
    private fun updateBusinessConfig(callBack: (Boolean) -> Unit) {
        val value = businessConfig.value
        if (value.id.isEmpty()) {
            callBack(false)
            return
        }

        val selectedBannerCurrency = selectedBannerCurrency.value

        val request = UpdateBusinessConfigRequest(
            value.id,
            AuthHandler.shared().userId,
            BusinessHandler.shared().myBusinessId,
            selectedBannerCurrency
        )
        this.startLoading()
        scope.launch {
            BusinessConfigNetwork.shared().updateBusinessConfig(request) { response ->
                this@BusinessConfigViewModel.stopLoading()
                val payloadId = response?.payload?.id
                // Success is judged only by a non-empty payload id; a null response, null payload
                // or empty id all report false.
                if (payloadId.isNullOrEmpty()) {
                    SeldaroLogger.e(
                        "BusinessConfigViewModel",
                        "updateBusinessConfig: null or empty payload in response"
                    )
                    callBack(false)
                } else {
                    // callBack(true) runs before the payload is emitted, so for updateCurrency the
                    // follow-up fetch can start before the repository holds the updated config.
                    callBack(true)
                    scope.launch {
                        repository.emitBusinessConfig(response.payload ?: BusinessConfig())
                    }
                }
            }
        }
    }
    /**
     * Same guard, loading and success rules as updateBusinessConfig, but the request carries the
     * three colour strings by name and no currency.
     */
    fun updateStoreColors(
        primaryColor: String,
        secondaryColor: String,
        tertiaryColor: String,
        callBack: (Boolean) -> Unit
    ) {
        val value = businessConfig.value
        if (value.id.isEmpty()) {
            callBack(false)
            return
        }
        val request = UpdateBusinessConfigRequest(
            id = value.id,
            userId = AuthHandler.shared().userId,
            businessId = BusinessHandler.shared().myBusinessId,
            primaryColor = primaryColor,
            secondaryColor = secondaryColor,
            tertiaryColor = tertiaryColor
        )
        this.startLoading()
        scope.launch {
            BusinessConfigNetwork.shared().updateBusinessConfig(request) { response ->
                this@BusinessConfigViewModel.stopLoading()
                val payloadId = response?.payload?.id
                if (payloadId.isNullOrEmpty()) {
                    SeldaroLogger.e(
                        "BusinessConfigViewModel",
                        "updateStoreColors: null or empty payload in response"
                    )
                    callBack(false)
                } else {
                    callBack(true)
                    scope.launch {
                        repository.emitBusinessConfig(response.payload ?: BusinessConfig())
                    }
                }
            }
        }
    }

}
