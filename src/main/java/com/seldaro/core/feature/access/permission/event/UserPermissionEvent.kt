/*
 * Holds the event names for creating, updating, retrieving and deleting user permissions.
 */
package com.seldaro.core.feature.access.permission.event

object UserPermissionEvent {
    const val create = "user_permission.create"
    const val update = "user_permission.update"
    const val retrieve = "user_permission.retrieve"
    const val delete = "user_permission.delete"
}
