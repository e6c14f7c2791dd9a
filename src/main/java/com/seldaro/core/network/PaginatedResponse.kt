package com.seldaro.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Paginated response wrapper for list endpoints.
 *
 * ## Field semantics
 *
 * | Field      | Type    | Description                                               |
 * |------------|---------|-----------------------------------------------------------|
 * | status     | String  | Response status                                           |
 * | message    | String  | Human-readable summary                                    |
 * | event      | String  | Event name of the response                                |
 * | payload    | List<T> | The items on this page                                    |
 * | page       | Int     | Current page number (**0-based**)                         |
 * | pageSize   | Int     | Items per page (also read from the JSON key "limit")      |
 * | totalCount | Long    | Total items server-side (also read from the key "total")  |
 * | hasMore    | Boolean | Whether more pages exist                                  |
 *
 * Every field is optional when decoding and falls back to its default.
 *
 * @param T  The item type in [payload]. Must be [kotlinx.serialization]-compatible.
 */
@Serializable
data class PaginatedResponse<T>(
    val status: String      = "",
    val message: String     = "",
    val event: String       = "",
    val payload: List<T>    = emptyList(),
    val page: Int           = 0,     // 0-based — do NOT assume this starts at 1
    /**
     * Number of items per page.
     *
     * Encoded as "pageSize"; when decoding JSON, the alternative key **"limit"**
     * is accepted as well. Default mirrors [Pagination.DEFAULT_PAGE_SIZE].
     */
    @JsonNames("limit")
    val pageSize: Int       = Pagination.DEFAULT_PAGE_SIZE,

    /**
     * Server-side total count — the number of items the query matched
     * across all pages.
     *
     * Encoded as "totalCount"; when decoding JSON, the alternative key
     * **"total"** is accepted as well. Defaults to 0.
     */
    @JsonNames("total")
    val totalCount: Long    = 0L,

    /**
     * Whether more pages exist. Defaults to false.
     */
    val hasMore: Boolean    = false,
)
