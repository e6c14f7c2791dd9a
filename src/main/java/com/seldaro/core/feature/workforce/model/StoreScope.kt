package com.seldaro.core.feature.workforce.model

/** The store scope of a membership. */
object StoreScope {
    /**
     * Each value's text equals its constant's name, in upper case.
     */
    const val EXPLICIT = "EXPLICIT"
    const val ALL_CURRENT_AND_FUTURE = "ALL_CURRENT_AND_FUTURE"
}
