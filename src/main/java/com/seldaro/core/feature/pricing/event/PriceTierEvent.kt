/*
 * Tier pricing base path and create, delete, retrieve, update operation names.
 */
package com.seldaro.core.feature.pricing.event

object PriceTierEvent {
    const val api = "/api/pricing/tier/"
    const val create = "CREATE"
    const val delete = "DELETE"
    const val retrieve = "RETRIEVE"
    const val update = "UPDATE"
}
