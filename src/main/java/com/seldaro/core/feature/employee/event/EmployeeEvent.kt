/*
 * Holds the employee feature's API path and its action-name strings as compile-time constants,
 * kept in a companion object so no instance is needed.
 */
package com.seldaro.core.feature.employee.event

/**
 * The private constructor blocks instantiation, so the constants are read as EmployeeEvent.create
 * and the like.
 */
class EmployeeEvent private constructor() {
    companion object {
        const val api = "/api/workforce/employee/"
        const val retrieve = "RETRIEVE_EMPLOYEE"
        const val find = "FIND_EMPLOYEE"
        const val findUser = "FIND_USER"
        const val create = "CREATE_EMPLOYEE"
        const val update = "UPDATE_EMPLOYEE"
        const val delete = "DELETE"
        const val retrieveForUser = "RETRIEVE_FOR_USER"
        const val createEmployeeConnectionRequest = "CREATE_EMPLOYEE_CONNECTION_REQUEST"
        const val deleteEmployeeConnectionRequest = "DELETE_EMPLOYEE_CONNECTION_REQUEST"
        const val acceptEmployeeConnectionRequest = "ACCEPT_EMPLOYEE_CONNECTION_REQUEST"
    }
}
