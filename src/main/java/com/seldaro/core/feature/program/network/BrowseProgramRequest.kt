/*
 * Serializable browse query holding category, page and limit; defaults are page 1 and limit 20.
 */
package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

@Serializable
data class BrowseProgramRequest(val category: String = "", val page: Int = 1, val limit: Int = 20)
