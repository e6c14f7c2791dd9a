/*
 * Non-instantiable holder of the stock API path and action constants.
 */
package com.seldaro.core.feature.stock.event

class StockEvent private constructor() {

    companion object {
        const val api = "/api/stock/"

        const val create = "CREATE"
        const val retrieve = "RETRIEVE"

    }
}
