package com.seldaro.core.feature.currency.network

/**
 * Log tag for this file; private keeps it from clashing with other files' TAG.
 */
private const val TAG = "CurrencyNetwork"
