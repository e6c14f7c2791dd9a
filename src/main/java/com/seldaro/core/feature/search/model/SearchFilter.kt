/*
 * Serializable filter on a field, operator defaulting to EQUALS, carrying both a single value and
 * a values list.
 */
package com.seldaro.core.feature.search.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchFilter(val field: String = "", val operator: String = "EQUALS", val value: String = "", val values: List<String> = emptyList())
