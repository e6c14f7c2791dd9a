/*
 * Groups the job-role API path with lowercase action names as compile-time constants in a
 * singleton object.
 */
package com.seldaro.core.feature.employee.event

object JobRoleEvent {
    const val api: String = "/api/workforce/job_role/"
    const val setup: String = "setup"
    const val retrieve: String = "retrieve"
    const val create: String = "create"
    const val update: String = "update"
    const val delete: String = "delete"
}
