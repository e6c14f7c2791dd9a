package com.seldaro.core.network

/**
 * API-specific pagination constants.
 */
object Pagination {
    /** The first logical page as the API numbers it. */
    const val FIRST_PAGE = 0

    /**
     * Default number of items per page.
     * Used as the default of [PaginatedResponse.pageSize] when it is missing.
     */
    const val DEFAULT_PAGE_SIZE = 20

    /**
     * Maximum page size.
     */
    const val MAX_PAGE_SIZE = 100
}
