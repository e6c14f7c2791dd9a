/*
 * Holds compile-time string constants for the transaction API: one base path, "/api/transaction",
 * and eleven endpoint path segments that each begin with a slash.
 */
package com.seldaro.core.feature.transaction.event

object TransactionEvent {

    /**
     * internal limits these constants to code in the same Kotlin module.
     */
    internal const val api = "/api/transaction"
    internal const val create = "/create"
    internal const val retrieve = "/retrieve"
    internal const val update = "/update"
    internal const val list = "/list"
    internal const val delete = "/delete"
    internal const val search = "/search"
    internal const val statistics = "/statistics"
    internal const val processPayment = "/process-payment"
    internal const val processRefund = "/process-refund"
    internal const val reconcile = "/reconcile"
    internal const val export = "/export"

}
