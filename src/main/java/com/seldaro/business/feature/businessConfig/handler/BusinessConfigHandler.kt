/*
 * Loads the business's config from the network into a repository, then loads the currency list and
 * selects the currency whose symbol matches the config's saved symbol. fetchConfig launches the
 * config request on a private coroutine scope. Only a payload with a non-empty id is stored, and
 * only then does fetchAllCurrency start, so currencies are never requested before a config
 * arrives. The symbol lookups read the repository's current config and fall back to a country-code
 * table.
 */
package com.seldaro.business.feature.businessConfig.handler

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.businessConfig.network.BusinessConfigNetwork
import com.seldaro.business.feature.businessConfig.repository.BusinessConfigRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import com.seldaro.core.feature.businessConfig.network.FetchBusinessConfigRequest
import com.seldaro.core.feature.currency.network.FetchAllCurrencyRequest
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BusinessConfigHandler : IBusinessConfigHandler {

    /**
     * All requests and repository emits launch on this one scope.
     */
    private val scope: CoroutineScope = SeldaroScope.create()
    /**
     * Resolved from Koin when the handler is constructed.
     */
    val repository: BusinessConfigRepository = SeldaroKoin.koin.get()

    companion object {
        fun shared(): BusinessConfigHandler = SeldaroKoin.koin.get()
    }

    var onCreateNewCustomer: ((BusinessConfig) -> Unit)? = null

    /**
     * Prefers the config's saved symbol and uses the country-code table only when that symbol is
     * empty.
     */
    fun getCurrencySymbol(): String {
        val businessConfig = repository.businessConfig.value
        return if (businessConfig.currencySymbol.isNotEmpty()) {
            businessConfig.currencySymbol
        } else {
            // Fallback: Try to get from business country code
            val business = BusinessHandler.shared().repository.myBusiness.value
            // Uppercasing makes the match case-insensitive: "us" gives "$", and a code with no
            // entry, such as "FR", also gives "$".
            when (business.countryCode.uppercase()) {
                "AE" -> "\u062f.\u0625"
                "AU" -> "A\$"
                "BD" -> "\u09f3"
                "BR" -> "R\$"
                "CA" -> "C\$"
                "CH" -> "CHF"
                "CN" -> "\u00a5"
                "EU" -> "\u20ac"
                "GB" -> "\u00a3"
                "ID" -> "Rp"
                "IN" -> "\u20b9"
                "JP" -> "\u00a5"
                "KR" -> "\u20a9"
                "LK", "NP", "PK" -> "\u20a8"
                "MY" -> "RM"
                "PH" -> "\u20b1"
                "RU" -> "\u20bd"
                "SA" -> "\ufdfc"
                "SG" -> "S\$"
                "TH" -> "\u0e3f"
                "US" -> "\$"
                else -> "\$"
            }
        }
    }

    /**
     * A null or empty symbol falls back to the shared instance's lookup; any other symbol, such as
     * "USD", is returned unchanged.
     */
    override fun getCurrencySymbol(symbol: String?): String {
        return symbol?.takeIf { it.isNotEmpty() } ?: shared().getCurrencySymbol()
    }

    override fun getCurrencySymbol(product: Product): String {
        return shared().getCurrencySymbol()
    }

    override fun fetchConfig() {
        // The business and user ids are read at call time, before the coroutine starts.
        val request = FetchBusinessConfigRequest(
            businessId = BusinessHandler.shared().myBusinessId,
            userId = AuthHandler.shared().userId,
            lastSyncDate = ""
        )
        scope.launch {
            BusinessConfigNetwork.shared().retrieveBusinessConfig(request) { response ->
                val config = response?.payload
                val configId = config?.id
                // A payload and a non-empty id are both required; otherwise nothing is stored and
                // only the response status and message are logged.
                if (config != null && !configId.isNullOrEmpty()) {
                    repository.selectBusinessConfig(config)
                    // The same config is stored as both the selected config and the editable one
                    // before currencies are fetched.
                    repository.setEditBusinessConfig(config)

                    // Fetch all currencies after getting business config
                    fetchAllCurrency()
                } else {
                    SeldaroLogger.w(
                        "BusinessConfigHandler",
                        "fetchConfig: no config returned, status=${response?.status}, message=${response?.message}"
                    )
                }
            }
        }
    }

    private fun fetchAllCurrency() {
        // The business id comes from the business repository's current value rather than from
        // myBusinessId.
        val business = BusinessHandler.shared().repository.myBusiness.value
        val request = FetchAllCurrencyRequest(
            businessId = business.id,
            userId = AuthHandler.shared().userId,
            lastSyncDate = ""
        )
        scope.launch {
            BusinessConfigNetwork.shared().retrieveAllCurrency(request) { response ->
                val currencies = response?.payload
                // A null or empty list stores nothing and only logs a warning.
                if (!currencies.isNullOrEmpty()) {
                    // The repository emits run in a new coroutine on the same scope, launched from
                    // inside the network callback.
                    scope.launch {
                    repository.emitAllCurrency(currencies)

                    // Get selected currency from saved currency symbol in business config
                    val businessConfig = repository.businessConfig.value
                    val savedCurrencySymbol = businessConfig.currencySymbol

                    // If the saved symbol is empty, or no currency has an exactly equal symbol,
                    // the selected banner currency stays unchanged.
                    if (savedCurrencySymbol.isNotEmpty()) {
                        // Find currency matching the saved currency symbol
                        val selectedCurrency = currencies.find { it.currencySymbol == savedCurrencySymbol }
                        if (selectedCurrency != null) {
                            repository.emitSelectedBannerCurrency(selectedCurrency)
                        }
                    }
                    }
                } else {
                    SeldaroLogger.w(
                        "BusinessConfigHandler",
                        "fetchAllCurrency: no currencies returned, status=${response?.status}"
                    )
                }
            }
        }
    }
}
