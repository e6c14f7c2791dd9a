/*
 * Orders map entries by their String keys alone, in natural order; values are never compared.
 */
package com.seldaro.ai.ui.components

import kotlin.comparisons.compareValues

private class ApprovalBannerKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int =
        compareValues(a.key, b.key)
}
