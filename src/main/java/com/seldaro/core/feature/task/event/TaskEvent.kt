/*
 * String constants that build task API paths: a base prefix plus one segment per task or subtask
 * action.
 */
package com.seldaro.core.feature.task.event

object TaskEvent {

    /**
     * The trailing slash lets a segment join directly, so api plus get gives /api/task/get.
     */
    const val api = "/api/task/"
    const val get = "get"
    /**
     * Both retrieve and list hold "list", so either name gives the same segment.
     */
    const val retrieve = "list"
    const val list = "list"
    const val create = "create"
    const val update = "update"
    const val delete = "delete"

    const val subtaskAdd = "subtask/add"
    const val subtaskUpdate = "subtask/update"
    const val subtaskDelete = "subtask/delete"

}
