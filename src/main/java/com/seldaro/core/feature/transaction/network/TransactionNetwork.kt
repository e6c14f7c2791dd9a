package com.seldaro.core.feature.transaction.network

/**
 * Private to this file, so other files in the package can declare their own TAG.
 */
private const val TAG = "TransactionNetwork"
