/*
 * Declares the attendance network contract as two parallel sets of suspend calls. The `…Async`
 * methods return a Kotlin Result, so a caller sees either the value or the failure. The deprecated
 * callback twins pass only a value to onResult, turning any failure into an empty list, null or
 * false. Each callback method takes the same request type as its Async partner, so moving a caller
 * over means replacing the lambda with handling of the Result.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Attendance

interface IAttendanceNetwork {
    suspend fun retrieveAsync(request: RetrieveAttendanceRequest): Result<List<Attendance>>
    suspend fun teamAttendanceAsync(request: TeamAttendanceRequest): Result<List<Attendance>>
    suspend fun checkInAsync(request: CheckInRequest): Result<Attendance>
    suspend fun checkOutAsync(request: CheckOutRequest): Result<Attendance>
    /**
     * Statistics arrive as a map from string keys to Double values; this contract does not fix
     * which keys appear.
     */
    suspend fun statsAsync(request: AttendanceStatsRequest): Result<Map<String, Double>>
    suspend fun createAsync(request: CreateAttendanceRequest): Result<Attendance>
    suspend fun updateAsync(request: UpdateAttendanceRequest): Result<Attendance>
    /**
     * Deletion answers with a response object rather than the removed Attendance record.
     */
    suspend fun deleteAsync(request: DeleteAttendanceRequest): Result<DeleteAttendanceResponse>
    suspend fun regularizeAsync(request: RegularizeAttendanceRequest): Result<Attendance>
    suspend fun bulkMarkAsync(request: BulkMarkAttendanceRequest): Result<List<Attendance>>

    /**
     * An empty list passed to onResult here cannot be told apart from a query that truly matched
     * nothing.
     */
    @Deprecated(
        "Collapses every failure to an empty list; use retrieveAsync, which returns a typed ApiError",
    )
    suspend fun retrieve(request: RetrieveAttendanceRequest, onResult: (List<Attendance>) -> Unit)

    @Deprecated(
        "Collapses every failure to an empty list; use teamAttendanceAsync, which returns a typed ApiError",
    )
    suspend fun teamAttendance(request: TeamAttendanceRequest, onResult: (List<Attendance>) -> Unit)

    @Deprecated(
        "Collapses every failure to null; use checkInAsync, which returns a typed ApiError",
    )
    suspend fun checkIn(request: CheckInRequest, onResult: (Attendance?) -> Unit)

    @Deprecated(
        "Collapses every failure to null; use checkOutAsync, which returns a typed ApiError",
    )
    suspend fun checkOut(request: CheckOutRequest, onResult: (Attendance?) -> Unit)

    @Deprecated(
        "Collapses every failure to null; use statsAsync, which returns a typed ApiError",
    )
    suspend fun stats(request: AttendanceStatsRequest, onResult: (Map<String, Double>?) -> Unit)

    @Deprecated(
        "Collapses every failure to null; use createAsync, which returns a typed ApiError",
    )
    suspend fun create(request: CreateAttendanceRequest, onResult: (Attendance?) -> Unit)

    @Deprecated(
        "Collapses every failure to null; use updateAsync, which returns a typed ApiError",
    )
    suspend fun update(request: UpdateAttendanceRequest, onResult: (Attendance?) -> Unit)

    /**
     * Success and failure reduce to one Boolean, so no error detail reaches the caller.
     */
    @Deprecated(
        "Collapses every failure to false; use deleteAsync, which returns a typed ApiError",
    )
    suspend fun delete(request: DeleteAttendanceRequest, onResult: (Boolean) -> Unit)

    @Deprecated(
        "Collapses every failure to null; use regularizeAsync, which returns a typed ApiError",
    )
    suspend fun regularize(request: RegularizeAttendanceRequest, onResult: (Attendance?) -> Unit)

    @Deprecated(
        "Collapses every failure to an empty list; use bulkMarkAsync, which returns a typed ApiError",
    )
    suspend fun bulkMark(request: BulkMarkAttendanceRequest, onResult: (List<Attendance>) -> Unit)
}
