/*
 * Holds the project API base path and action names; retrieve and list share one value.
 */
package com.seldaro.core.feature.project.event

object ProjectEvent {

    const val api = "/api/project/"

    const val get = "get"
    const val list = "list"
    const val create = "create"
    const val update = "update"
    const val delete = "delete"

    const val retrieve = "list"
}
