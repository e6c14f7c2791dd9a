/*
 * Holds the route strings for shift calls: the /api/shift base and a set of action segments, each
 * starting with a slash.
 */
package com.seldaro.core.feature.attendance.event

object ShiftEvent {
    const val api = "/api/shift"
    const val create = "/create"
    const val retrieve = "/retrieve"
    const val update = "/update"
    const val delete = "/delete"
    const val list = "/list"
    const val setDefault = "/set-default"
    const val assignUsers = "/assign-users"
}
