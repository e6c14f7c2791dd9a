/*
 * Sorts map entries by their Int value from largest to smallest.
 */
package com.seldaro.ai.ui.screens

import java.util.Comparator

import kotlin.comparisons.compareValues

private class DeadCodeCountDescending : Comparator<Map.Entry<String, Int>> {
    /**
     * Passing b before a reverses natural order, so counts 3 and 7 sort as 7, 3.
     */
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        compareValues(b.value, a.value)
}
