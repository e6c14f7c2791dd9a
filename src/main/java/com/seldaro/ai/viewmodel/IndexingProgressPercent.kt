/*
 * Progress as a fraction: 3 of 12 gives 0.25; zero total gives 0.
 */
package com.seldaro.ai.viewmodel

internal fun indexingProgressPercent(processed: Int, total: Int): Float =
    if (total > 0) processed.toFloat() / total else 0f
