/*
 * Path constants for budget endpoints: base api path plus slash-led sub-paths.
 */
package com.seldaro.core.feature.gathering.feature.budget.network

object BudgetRoute {
    const val api = "/api/gathering/budget"
    const val summary = "/summary"
    const val setSummary = "/set"
}
