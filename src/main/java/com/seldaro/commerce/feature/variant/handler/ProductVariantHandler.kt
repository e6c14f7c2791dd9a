/*
 * Pure list helpers for product variants: expanding variant groups into every option combination,
 * filtering and matching variants by their options, and summarizing price and stock. Each method
 * works only on the lists it is given and returns a new result without changing them, so the
 * methods can be called in any order.
 */
package com.seldaro.commerce.feature.variant.handler

import com.seldaro.commerce.feature.variant.repository.ProductVariantRepository
import com.seldaro.commerce.feature.variant.viewModel.ProductVariantViewModel
import com.seldaro.core.feature.variant.model.ProductVariant
import com.seldaro.core.feature.variant.model.VariantGroup
import com.seldaro.core.feature.variant.model.VariantOption
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class ProductVariantHandler: DomainHandler<ProductVariantViewModel>() {

    /**
     * Resolved from the global Koin container during construction, so Koin must already be started
     * with a ProductVariantRepository definition or creating the handler fails.
     */
    val repository: ProductVariantRepository =
        KoinPlatform.getKoin().get<ProductVariantRepository>()

    /**
     * Generate all possible combinations for a list of variant groups
     * Example: Size (S, M) x Color (Red, Blue) = 4 combinations
     */
    fun generateCombinations(
        groups: List<VariantGroup>
    ): List<List<VariantOption>> {
        // Empty input gives no combinations, rather than the single empty combination the fold
        // seed would otherwise return.
        if (groups.isEmpty()) return emptyList()

        val optionLists = groups.map { group ->
            group.values.map { value ->
                VariantOption(name = group.name, value = value)
            }
        }

        // Each step appends every option of the next group to every partial combination, keeping
        // group order: [[]] → [[S],[M]] → [[S,Red],[S,Blue],[M,Red],[M,Blue]]. A group with no
        // values empties the whole result.
        return optionLists.fold(listOf(emptyList())) { acc, list ->
            acc.flatMap { current ->
                list.map { option ->
                    current + option
                }
            }
        }
    }

    /**
     * Filter variants by a specific option name and value
     */
    fun filterByOption(
        variants: List<ProductVariant>,
        optionName: String,
        optionValue: String
    ): List<ProductVariant> {

        // A single option must match both name and value, each compared ignoring case.
        return variants.filter { variant ->
            variant.options.any { option ->
                option.name.equals(optionName, ignoreCase = true) &&
                        option.value.equals(optionValue, ignoreCase = true)
            }
        }
    }

    /**
     * Filter active variants
     */
    fun filterActive(
        variants: List<ProductVariant>
    ): List<ProductVariant> {
        return variants.filter { it.isActive }
    }

    /**
     * Filter in-stock variants
     */
    fun filterInStock(
        variants: List<ProductVariant>
    ): List<ProductVariant> {
        // Zero or negative quantities count as out of stock.
        return variants.filter { it.quantity > 0L }
    }

    /**
     * Find variant by matching exact option set
     */
    fun findVariantByOptions(
        variants: List<ProductVariant>,
        selectedOptions: List<VariantOption>
    ): ProductVariant? {

        // Lowercased pairs in a set make order and case irrelevant and collapse duplicate
        // selections.
        val selectedSet = selectedOptions
            .map { it.name.lowercase() to it.value.lowercase() }
            .toSet()

        return variants.firstOrNull { variant ->
            val variantSet = variant.options
                .map { it.name.lowercase() to it.value.lowercase() }
                .toSet()

            // Exact set equality, so a variant with an extra option does not match a partial
            // selection, and the first equal variant wins.
            variantSet == selectedSet
        }
    }

    /**
     * Get available values for a specific option
     * Example: availableValuesForOption(variants, "Size")
     */
    fun availableValuesForOption(
        variants: List<ProductVariant>,
        optionName: String
    ): List<String> {

        // Names match ignoring case, but distinct() compares values exactly, so "Red" and "red"
        // both appear, in first-seen order.
        return variants
            .flatMap { it.options }
            .filter { it.name.equals(optionName, ignoreCase = true) }
            .map { it.value }
            .distinct()
    }

    /**
     * Get min and max price across variants
     */
    fun priceRange(
        variants: List<ProductVariant>
    ): Pair<Double, Double> {
        // Guarded because min() and max() throw on an empty list, and callers cannot tell it from
        // a real zero price.
        if (variants.isEmpty()) return 0.0 to 0.0

        val prices = variants.map { it.price }
        return prices.min().toDouble() to prices.max().toDouble()
    }

    /**
     * Total stock across all variants
     */
    fun totalStock(
        variants: List<ProductVariant>
    ): Long {
        return variants.sumOf { it.quantity }
    }

    companion object {
        fun shared(): ProductVariantHandler = KoinPlatform.getKoin().get<ProductVariantHandler>()
    }
}
