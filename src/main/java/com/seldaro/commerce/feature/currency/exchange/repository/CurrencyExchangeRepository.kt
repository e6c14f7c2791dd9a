/*
 * Keeps exchange rates, the multi-currency config, the last conversion and a loading flag in state
 * flows, and exposes them as read-only views. Code in the same module pushes values through the
 * emit methods. The rate list can also be edited by id, and lookups read its current snapshot. The
 * shared instance comes from Koin's root scope.
 */
package com.seldaro.commerce.feature.currency.exchange.repository

import com.seldaro.core.feature.currency.exchange.model.CurrencyConversion
import com.seldaro.core.feature.currency.exchange.model.ExchangeRate
import com.seldaro.core.feature.currency.exchange.model.MultiCurrencyConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.koin.mp.KoinPlatform

class CurrencyExchangeRepository {
    private val _ratesState = MutableStateFlow<List<ExchangeRate>>(emptyList())
    private val _configState = MutableStateFlow<MultiCurrencyConfig?>(null)
    private val _lastConversion = MutableStateFlow<CurrencyConversion?>(null)
    private val _isLoadingState = MutableStateFlow(false)

    val rates: StateFlow<List<ExchangeRate>>
        get() = _ratesState
    val config: StateFlow<MultiCurrencyConfig?>
        get() = _configState
    val lastConversion: StateFlow<CurrencyConversion?>
        get() = _lastConversion
    val isLoading: StateFlow<Boolean>
        get() = _isLoadingState

    /**
     * Emitting to a state flow does not suspend, and a value equal to the current one reaches no
     * collector.
     */
    internal suspend fun emitRates(value: List<ExchangeRate>) {
        _ratesState.emit(value)
    }

    internal suspend fun emitConfig(value: MultiCurrencyConfig?) {
        _configState.emit(value)
    }

    internal suspend fun emitLastConversion(value: CurrencyConversion?) {
        _lastConversion.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    /**
     * An empty id returns null without scanning the list, and with duplicate ids the first match
     * wins.
     */
    fun findRateById(id: String): ExchangeRate? =
        if (id.isEmpty()) null else _ratesState.value.firstOrNull { it.id == id }

    /**
     * Matching is directional, so a rate stored as USD to EUR is not found when asked for EUR to
     * USD.
     */
    fun findRateByCurrencyPair(fromCurrency: String, toCurrency: String): ExchangeRate? =
        _ratesState.value.firstOrNull { it.fromCurrency == fromCurrency && it.toCurrency == toCurrency }

    fun addOrUpdateRate(rate: ExchangeRate) {
        // update may run this lambda more than once if another writer changes the list at the same
        // time, so the lambda only builds a new list.
        _ratesState.update { current ->
            val items = current.toMutableList()
            // An existing id is replaced in place and keeps its position, while a new id is
            // appended at the end.
            val index = items.indexOfFirst { it.id == rate.id }

            if (index >= 0) {
                items[index] = rate
            } else {
                items.add(rate)
            }

            items
        }
    }

    fun removeRate(id: String) {
        // Drops every rate with this id, and an unknown id leaves the contents unchanged.
        _ratesState.update { list -> list.filterNot { it.id == id } }
    }

    /** Replaces the entire rate list synchronously. */
    fun setRates(value: List<ExchangeRate>) {
        // The list is replaced before this call returns, so a lookup right after sees the new rates.
        _ratesState.value = value
    }

    /**
     * Synchronous, like setRates, and restores every flow to its initial value.
     */
    fun clear() {
        _ratesState.value = emptyList()
        _configState.value = null
        _lastConversion.value = null
        _isLoadingState.value = false
    }

    companion object {
        /**
         * Each call resolves from the root scope, which must already hold a definition for this
         * class.
         */
        fun shared(): CurrencyExchangeRepository =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(CurrencyExchangeRepository::class, null, null)
    }
}
