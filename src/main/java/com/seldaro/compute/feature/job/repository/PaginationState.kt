/*
 * Immutable snapshot of paging progress; the defaults describe page 1, limit 20, no known total
 * and no further pages.
 */
package com.seldaro.compute.feature.job.repository

/**
 * hasMore is stored as given and is never computed from page, limit and total.
 */
data class PaginationState(
    val page: Int = 1,
    val limit: Int = 20,
    val total: Long = 0,
    val hasMore: Boolean = false
)
