/*
 * Schedule pricing base path plus lowercase-named operation constants whose values are uppercase.
 */
package com.seldaro.core.feature.pricing.event

object PriceScheduleEvent {
    const val api = "/api/pricing/schedule/"
    const val create = "CREATE"
    const val delete = "DELETE"
    const val retrieve = "RETRIEVE"
    const val update = "UPDATE"
}
