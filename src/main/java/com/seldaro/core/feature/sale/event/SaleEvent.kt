package com.seldaro.core.feature.sale.event

/**
 * The api path ends with a slash; operation names carry none.
 */
object SaleEvent {

// region Endpoints
    const val api = "/api/sale/"
// endregion Endpoints

// region Operations
    const val retrieve = "retrieve"
    const val create = "create"
    const val update = "update"
    const val delete = "delete"
// endregion Operations

}
