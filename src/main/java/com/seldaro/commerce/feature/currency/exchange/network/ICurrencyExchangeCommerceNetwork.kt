/*
 * Declares the nine callback-style calls for exchange rates and multi-currency configuration; none
 * returns a value, and each result, or null, arrives through onResult.
 * CurrencyExchangeCommerceNetwork implements it by launching a coroutine per call, so the methods
 * return before the request completes.
 */
package com.seldaro.commerce.feature.currency.exchange.network

import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyRequest
import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyResponse
import com.seldaro.core.feature.currency.exchange.network.CreateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.CreateMultiCurrencyConfigRequest
import com.seldaro.core.feature.currency.exchange.network.DeleteExchangeRateResponse
import com.seldaro.core.feature.currency.exchange.network.ExchangeRateListResponse
import com.seldaro.core.feature.currency.exchange.network.ExchangeRateResponse
import com.seldaro.core.feature.currency.exchange.network.MultiCurrencyConfigResponse
import com.seldaro.core.feature.currency.exchange.network.UpdateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.UpdateMultiCurrencyConfigRequest

/**
 * Asynchronous network contract for exchange rates and multi-currency configuration.
 */
internal interface ICurrencyExchangeCommerceNetwork {
    /**
     * In the implementation a null result can mean a blank body, a non-success status, a thrown
     * error or a body of JSON null; the caller cannot tell them apart.
     */
    fun getRate(fromCurrency: String, toCurrency: String, onResult: (ExchangeRateResponse?) -> Unit)
    fun createRate(request: CreateExchangeRateRequest, onResult: (ExchangeRateResponse?) -> Unit)
    fun updateRate(request: UpdateExchangeRateRequest, onResult: (ExchangeRateResponse?) -> Unit)
    fun deleteRate(id: String, onResult: (DeleteExchangeRateResponse?) -> Unit)
    /**
     * A null baseCurrency is accepted here and turned into an empty string by the implementation
     * before sending.
     */
    fun listRates(baseCurrency: String?, onResult: (ExchangeRateListResponse?) -> Unit)
    fun getConfig(businessId: String, onResult: (MultiCurrencyConfigResponse?) -> Unit)
    fun createConfig(request: CreateMultiCurrencyConfigRequest, onResult: (MultiCurrencyConfigResponse?) -> Unit)
    fun updateConfig(request: UpdateMultiCurrencyConfigRequest, onResult: (MultiCurrencyConfigResponse?) -> Unit)
    fun convert(request: ConvertCurrencyRequest, onResult: (ConvertCurrencyResponse?) -> Unit)
}
