/*
 * Declares a client for user permission create, retrieve, update and delete calls, each offered in
 * two shapes. The plain form suspends and hands the response to a callback, while the Async form
 * suspends and returns it wrapped in a Kotlin Result. Every method takes the matching request type
 * and yields the matching response type.
 */
package com.seldaro.auth.core.network

import com.seldaro.core.feature.access.permission.network.CreateUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.CreateUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.DeleteUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.DeleteUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.RetrieveUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.RetrieveUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.UpdateUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.UpdateUserPermissionResponse

interface IUserPermissionNetwork {

    /**
     * The callback receives only the response type, so this form has no separate failure path in
     * its signature.
     */
    suspend fun create(
        request: CreateUserPermissionRequest,
        onResult: (CreateUserPermissionResponse) -> Unit
    )

    /**
     * Result holds either the response or a Throwable, letting callers branch with onSuccess,
     * onFailure or getOrNull instead of wrapping the call in try/catch.
     */
    suspend fun createAsync(
        request: CreateUserPermissionRequest
    ): Result<CreateUserPermissionResponse>

    suspend fun retrieve(
        request: RetrieveUserPermissionRequest,
        onResult: (RetrieveUserPermissionResponse) -> Unit
    )

    suspend fun retrieveAsync(
        request: RetrieveUserPermissionRequest
    ): Result<RetrieveUserPermissionResponse>

    suspend fun update(
        request: UpdateUserPermissionRequest,
        onResult: (UpdateUserPermissionResponse) -> Unit
    )

    suspend fun updateAsync(
        request: UpdateUserPermissionRequest
    ): Result<UpdateUserPermissionResponse>

    suspend fun delete(
        request: DeleteUserPermissionRequest,
        onResult: (DeleteUserPermissionResponse) -> Unit
    )

    suspend fun deleteAsync(
        request: DeleteUserPermissionRequest
    ): Result<DeleteUserPermissionResponse>
}
