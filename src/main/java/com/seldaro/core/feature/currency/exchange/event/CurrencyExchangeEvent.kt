/*
 * Path strings for currency exchange operations: the base path ends in a slash, so joining it with
 * a suffix gives, for example, /api/currency/exchange/rate/list.
 */
package com.seldaro.core.feature.currency.exchange.event

object CurrencyExchangeEvent {
    const val api = "/api/currency/exchange/"
    const val convert = "convert"
    const val listRates = "rate/list"
    const val getRate = "rate/get"
    const val createRate = "rate/create"
    const val updateRate = "rate/update"
    const val deleteRate = "rate/delete"
    const val createConfig = "config/create"
    const val getConfig = "config/get"
    const val updateConfig = "config/update"
}
