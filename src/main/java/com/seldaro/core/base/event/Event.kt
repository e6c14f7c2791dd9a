/*
 * Holds lowercase action names as compile-time string constants, usable in annotations and when
 * branches.
 */
package com.seldaro.core.base.event

object Event {
    const val CREATE: String = "create"
    const val UPDATE: String = "update"
    const val DELETE: String = "delete"
    const val FIND: String = "find"
    const val SEARCH: String = "search"
    const val LIST: String = "list"
    const val GET: String = "get"
    const val RETRIEVE: String = "retrieve"
    const val SYNC: String = "sync"
}
