/*
 * Keeps the older budget, forecast and variance names compiling as deprecated aliases of the
 * Accounting-prefixed types, so callers get a warning instead of a break.
 */
package com.seldaro.core.feature.accounting.model

/**
 * ReplaceWith lets the IDE rewrite each use to the new name, and since these are typealiases the
 * old and new names denote the same type.
 */
@Deprecated("Use AccountingBudget instead", ReplaceWith("AccountingBudget"))
typealias Budget = AccountingBudget

@Deprecated("Use AccountingBudgetVersion instead", ReplaceWith("AccountingBudgetVersion"))
typealias BudgetVersion = AccountingBudgetVersion

@Deprecated("Use AccountingForecastDataPoint instead", ReplaceWith("AccountingForecastDataPoint"))
typealias ForecastDataPoint = AccountingForecastDataPoint

@Deprecated("Use AccountingForecastModel instead", ReplaceWith("AccountingForecastModel"))
typealias ForecastModel = AccountingForecastModel

@Deprecated("Use AccountingVarianceLine instead", ReplaceWith("AccountingVarianceLine"))
typealias VarianceLine = AccountingVarianceLine

@Deprecated("Use AccountingVarianceReport instead", ReplaceWith("AccountingVarianceReport"))
typealias VarianceReport = AccountingVarianceReport
