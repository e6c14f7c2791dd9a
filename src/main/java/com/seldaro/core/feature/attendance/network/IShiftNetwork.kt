package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Shift

/**
 * Exposes coroutine `…Async` methods returning `Result<T>` (the typed error-bearing path).
 * The legacy callback methods below are kept as `@Deprecated` shims for existing callers.
 */
interface IShiftNetwork {
    suspend fun retrieveAsync(request: RetrieveShiftRequest): Result<List<Shift>>
    suspend fun createAsync(request: CreateShiftRequest): Result<Shift>
    suspend fun updateAsync(request: UpdateShiftRequest): Result<Shift>
    /**
     * Success carries the DeleteShiftResponse status and optional message, not the deleted Shift.
     */
    suspend fun deleteAsync(request: DeleteShiftRequest): Result<DeleteShiftResponse>

    /** @deprecated Collapses every failure to an empty list; use [retrieveAsync], which returns a typed ApiError. */
    @Deprecated(
        "Collapses every failure to an empty list; use retrieveAsync, which returns a typed ApiError",
    )
    /**
     * An empty list here means either no shifts or a failed call.
     */
    suspend fun retrieve(request: RetrieveShiftRequest, onResult: (List<Shift>) -> Unit)

    /** @deprecated Collapses every failure to null; use [createAsync], which returns a typed ApiError. */
    @Deprecated(
        "Collapses every failure to null; use createAsync, which returns a typed ApiError",
    )
    /**
     * Null reports any failure without its cause, and update behaves the same way.
     */
    suspend fun create(request: CreateShiftRequest, onResult: (Shift?) -> Unit)

    /** @deprecated Collapses every failure to null; use [updateAsync], which returns a typed ApiError. */
    @Deprecated(
        "Collapses every failure to null; use updateAsync, which returns a typed ApiError",
    )
    suspend fun update(request: UpdateShiftRequest, onResult: (Shift?) -> Unit)

    /** @deprecated Collapses every failure to false; use [deleteAsync], which returns a typed ApiError. */
    @Deprecated(
        "Collapses every failure to false; use deleteAsync, which returns a typed ApiError",
    )
    suspend fun delete(request: DeleteShiftRequest, onResult: (Boolean) -> Unit)
}
