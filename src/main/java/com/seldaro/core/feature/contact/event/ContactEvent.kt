/*
 * Groups string constants for contact operations: a base API path, operation names each exposed
 * under lowercase and uppercase aliases that hold the same string, sync-status values and
 * phone-related path pieces.
 */
package com.seldaro.core.feature.contact.event

object ContactEvent {
    const val api = "/api/contact"

    const val list = "list"
    const val LIST = list

    const val create = "create"
    const val CREATE = create

    const val get = "get"
    const val GET = get

    const val update = "update"
    const val UPDATE = update

    const val delete = "delete"
    const val DELETE = delete

    /**
     * Holds a slash, so unlike the other operation names it spans two path segments.
     */
    const val findDuplicates = "find/duplicates"
    const val FIND_DUPLICATES = findDuplicates

    const val merge = "merge"
    const val MERGE = merge

    const val statistics = "statistics"
    const val STATISTICS = statistics

    object SyncStatus {
        const val pending = "PENDING"
        const val synced = "SYNCED"
        const val failed = "FAILED"
    }


    object Phone {
        const val api = "/contact/"
        const val SYNC = "sync"
        const val LIST = "list"
    }
}
