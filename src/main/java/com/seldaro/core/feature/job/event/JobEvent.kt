/*
 * Constant base path and action names for job API calls.
 */
package com.seldaro.core.feature.job.event

object JobEvent {
    const val api: String = "/api/job/"

    const val create = "create"
    const val retrieve = "retrieve"
    const val delete = "delete"
    const val update = "update"
    /**
     * The search action is sent as "find", not "search".
     */
    const val search = "find"
}
