package com.seldaro.core.feature.inventory.health.event

/**
 * StockHealthEvent class represents the events related to the stock health feature of the inventory module.
 *
 * This class is not instantiable and only contains constants.
 *
 */
class StockHealthEvent private constructor() {
    /**
     * The api value ends with a slash and the segments have none, so joined they give paths like
     * /api/inventory/health/valuation.
     */
    companion object {
        /**
         * The API endpoint for the stock health feature.
         */
        const val api = "/api/inventory/health/"

        /**
         * The valuation endpoint for the stock health feature.
         */
        const val valuation = "valuation"
        /**
         * The analyze endpoint for the stock health feature.
         */
        const val analyze = "analyze"

        /**
         * The dead-stock endpoint for the stock health feature.
         */
        const val deadStock = "dead-stock"
        /**
         * The report endpoint for the stock health feature.
         */
        const val report = "report"

        /**
         * Holds the same segment as report, so both constants resolve to one endpoint path.
         */
        const val retrieve = "report"
    }
}
