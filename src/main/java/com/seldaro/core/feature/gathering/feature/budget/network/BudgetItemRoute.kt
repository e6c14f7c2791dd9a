/*
 * Path constants for budget item endpoints: one base api path plus slash-led sub-paths.
 */
package com.seldaro.core.feature.gathering.feature.budget.network

object BudgetItemRoute {
    const val api = "/api/gathering/budget-item"
    const val byGathering = "/gathering"
    const val create = "/create"
    const val update = "/update"
    const val markPaid = "/mark-paid"
    const val delete = "/delete"
}
