/*
 * Stores and reads Employee records, creating a new DatabaseCollection for each call and always
 * passing Employee.serializer() so the collection can encode and decode the model. Reads are keyed
 * by user id or business id and return through callbacks. The suspend read variants wrap those
 * callbacks with suspendCoroutine.
 */
package com.seldaro.storage.table.employee

import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class EmployeeDatabaseTable : DatabaseTable() {
    fun insert(item: Employee) {
        DatabaseCollection().insert(item, Employee.serializer())
    }

    fun insert(items: List<Employee>?) {
        // A null list becomes an empty one, so insertAll always receives a list.
        DatabaseCollection().insertAll(items ?: emptyList(), Employee.serializer())
    }

    suspend fun insertSuspend(item: Employee): String {
        return DatabaseCollection().insertSuspend(item, Employee.serializer())
    }

    suspend fun insertAllSuspend(items: List<Employee>) {
        return DatabaseCollection().insertAllSuspend(items, Employee.serializer())
    }

    fun retrieve(id: String, callback: (List<Employee>) -> Unit) {
        return DatabaseCollection().findAllByUserId(id, Employee.serializer(), callback)
    }

    suspend fun retrieveSuspend(id: String): List<Employee> {
        // The callback must fire exactly once: a second resume throws IllegalStateException, and
        // no call leaves the caller suspended.
        return suspendCoroutine { continuation ->
            retrieve(id) {
                continuation.resume(it)
            }
        }
    }

    fun retrieveForBusiness(id: String, callback: (List<Employee>) -> Unit) {
        return DatabaseCollection().findAllByBusinessId(id, Employee.serializer(), callback)
    }

    suspend fun retrieveForBusinessSuspend(id: String): List<Employee> {
        // Same single-callback rule as retrieveSuspend.
        return suspendCoroutine { continuation ->
            retrieveForBusiness(id) {
                continuation.resume(it)
            }
        }
    }
}
