/*
 * Declares the employee network calls. Each suspend call takes a request object and reports its
 * outcome through a callback rather than a return value. Every callback receives a nullable
 * response, so callers must handle null.
 */
package com.seldaro.business.feature.employee.network

import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.feature.employee.network.CreateEmployeeResponse
import com.seldaro.core.feature.employee.network.DeleteEmployeeResponse
import com.seldaro.core.feature.employee.network.FetchBusinessEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeResponse
import com.seldaro.core.feature.employee.network.FindUserRequest
import com.seldaro.core.feature.employee.network.FindUserResponse
import com.seldaro.core.feature.employee.network.UpdateEmployeeRequest
import com.seldaro.core.feature.employee.network.UpdateEmployeeResponse
import com.seldaro.core.network.IdRequest

interface IEmployeeNetwork {
    suspend fun retrieve(request: FetchEmployeeRequest, onResult: (FetchEmployeeResponse?) -> Unit)
    /**
     * The compiler picks this overload by request type, and both retrieve overloads deliver the
     * same FetchEmployeeResponse.
     */
    suspend fun retrieve(request: FetchBusinessEmployeeRequest, onResult: (FetchEmployeeResponse?) -> Unit)
    suspend fun createEmployee(request: CreateEmployeeRequest, onResult: (CreateEmployeeResponse?) -> Unit)
    suspend fun updateEmployee(request: UpdateEmployeeRequest, onResult: (UpdateEmployeeResponse?) -> Unit)
    /**
     * Deletion is keyed by the shared IdRequest rather than an employee-specific request type.
     */
    suspend fun deleteEmployee(request: IdRequest, onResult: (DeleteEmployeeResponse?) -> Unit)
    suspend fun findUser(request: FindUserRequest, onResult: (FindUserResponse?) -> Unit)
}
