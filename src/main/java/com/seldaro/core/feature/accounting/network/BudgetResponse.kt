/*
 * Lets code written against the short budget, forecast, variance and copy response names keep
 * compiling by aliasing each one to its Accounting-prefixed type. Every alias carries a
 * ReplaceWith hint, so IDE quick-fixes rewrite call sites to the target name. A typealias adds no
 * new type, so old and new names are interchangeable in assignments, generics and serialization.
 */
package com.seldaro.core.feature.accounting.network

// ─── Budget response types ────────────────────────────────────────────────────

@Deprecated("Use AccountingBudgetListResponse instead", ReplaceWith("AccountingBudgetListResponse"))
typealias BudgetListResponse              = AccountingBudgetListResponse

@Deprecated("Use AccountingBudgetResponse instead", ReplaceWith("AccountingBudgetResponse"))
typealias BudgetResponse                  = AccountingBudgetResponse

@Deprecated("Use AccountingBudgetVersionResponse instead", ReplaceWith("AccountingBudgetVersionResponse"))
typealias BudgetVersionResponse           = AccountingBudgetVersionResponse

@Deprecated("Use AccountingBudgetVersionListResponse instead", ReplaceWith("AccountingBudgetVersionListResponse"))
typealias BudgetVersionListResponse       = AccountingBudgetVersionListResponse

@Deprecated("Use AccountingForecastModelResponse instead", ReplaceWith("AccountingForecastModelResponse"))
typealias ForecastModelResponse           = AccountingForecastModelResponse

@Deprecated("Use AccountingVarianceReportResponse instead", ReplaceWith("AccountingVarianceReportResponse"))
typealias VarianceReportResponse          = AccountingVarianceReportResponse

@Deprecated("Use AccountingCopyBudgetResponse instead", ReplaceWith("AccountingCopyBudgetResponse"))
typealias CopyBudgetResponse              = AccountingCopyBudgetResponse
