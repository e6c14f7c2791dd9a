package com.seldaro.core.feature.gathering.feature.checklist.network

/**
 * API root for the checklist resource and the paths of its calls.
 */
internal object ChecklistRoute {
    const val api = "/api/gathering/checklist"

    /**
     * Each path starts with a slash, so it appends to the root without an extra separator.
     */
    const val seed = "/seed"
    const val list = "/list"
    const val create = "/create"
    const val update = "/update"
    const val toggle = "/toggle"
    const val delete = "/delete"
}
