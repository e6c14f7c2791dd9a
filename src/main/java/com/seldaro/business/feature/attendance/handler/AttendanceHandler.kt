package com.seldaro.business.feature.attendance.handler

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.employee.repository.EmployeeRepository
import com.seldaro.core.feature.attendance.model.Attendance
import com.seldaro.core.feature.attendance.model.Shift
import com.seldaro.core.feature.attendance.network.AttendanceNetwork
import com.seldaro.core.feature.attendance.network.BulkMarkAttendanceRequest
import com.seldaro.core.feature.attendance.network.CreateAttendanceRequest
import com.seldaro.core.feature.attendance.network.RetrieveShiftRequest
import com.seldaro.core.feature.attendance.network.ShiftNetwork
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException
import org.koin.mp.KoinPlatform

class AttendanceHandler {
    companion object {
        fun shared(): AttendanceHandler = KoinPlatform.getKoin().get()

        // Zeller's congruence for the Gregorian calendar. Returns the ISO day
        // number: Monday=1 … Sunday=7. Null on malformed input.
        internal fun weekdayFromIsoDate(date: String): Int? {
            if (date.length != 10 || date[4] != '-' || date[7] != '-') return null
            val y = date.substring(0, 4).toIntOrNull() ?: return null
            val m = date.substring(5, 7).toIntOrNull() ?: return null
            val d = date.substring(8, 10).toIntOrNull() ?: return null
            if (m !in 1..12 || d !in 1..31) return null
            var monthAdj = m
            var yearAdj = y
            if (monthAdj < 3) {
                monthAdj += 12
                yearAdj -= 1
            }
            val century = yearAdj / 100
            val yearOfCentury = yearAdj % 100
            // Months below 3 were shifted to months 13 and 14 of the previous year, so January
            // counts as month 13 of year-1.
            val h = (d + (13 * (monthAdj + 1)) / 5 + yearOfCentury + yearOfCentury / 4 + century / 4 + 5 * century) % 7
            // Zeller h: 0=Sat, 1=Sun, 2=Mon, … 6=Fri. Remap so Monday == 1 per ISO.
            return when (h) {
                0 -> 6
                1 -> 7
                else -> h - 1
            }
        }

        // workingDays is a CSV of integer day-of-week strings; tokens that don't
        // parse simply don't match.
        internal fun shiftIncludesWeekday(shift: Shift, weekday: Int): Boolean {
            val raw = shift.workingDays
            if (raw.isBlank()) return false
            // Example: workingDays "1, 3,5" matches weekday 3, because tokens are trimmed before
            // parsing.
            return raw.splitToSequence(',').any { token ->
                token.trim().toIntOrNull() == weekday
            }
        }
    }

    private val attendanceNetwork: AttendanceNetwork = AttendanceNetwork.shared()
    private val shiftNetwork: ShiftNetwork = ShiftNetwork.shared()

    // Marks every given user PRESENT for the date in one bulk request.
    suspend fun markAllPresent(
        businessId: String,
        date: String,
        userIds: List<String>,
    ): Result<Unit> {
        if (businessId.isBlank()) return Result.failure(IllegalArgumentException("businessId is required"))
        if (date.isBlank()) return Result.failure(IllegalArgumentException("date is required"))
        // An empty userIds list succeeds without sending any request.
        if (userIds.isEmpty()) return Result.success(Unit)

        val ownerId = AuthHandler.shared().userId
        val request = BulkMarkAttendanceRequest(
            attendances = userIds.map { userId ->
                CreateAttendanceRequest(
                    userId = userId,
                    businessId = businessId,
                    storeId = "",
                    attendanceDate = date,
                    "",
                    status = "PRESENT",
                    markedBy = ownerId,
                    markedByRole = "MANAGER",
                )
            },
            markedBy = ownerId,
            markedByRole = "MANAGER",
        )

        return runCatching {
            val saved = bulkMarkSuspend(request)
            // An empty list from the server is reported as an IllegalStateException failure, not
            // as success.
            check(saved.isNotEmpty()) { "markAllPresent: server returned empty payload" }
        }
    }

    // System-injected attendance. For every employee in the EmployeeRepository,
    // we look up their shift, check whether the given date is a working day for
    // that shift, and if so write a SYSTEM-marked PENDING row. Employees whose
    // shift isn't scheduled that day (or have no shiftId / unknown shift) are
    // silently skipped. Returns the number of rows the server saved.
    suspend fun markAttendanceFromShift(
        businessId: String,
        date: String,
    ): Result<Int> {
        if (businessId.isBlank()) return Result.failure(IllegalArgumentException("businessId is required"))
        if (date.isBlank()) return Result.failure(IllegalArgumentException("date is required"))

        // The date is validated before any network call, so a malformed date never queries shifts.
        val weekday = weekdayFromIsoDate(date)
            ?: return Result.failure(IllegalArgumentException("invalid date: $date"))

        return runCatching {
            val shifts = retrieveShiftsSuspend(RetrieveShiftRequest(businessId = businessId))
            if (shifts.isEmpty()) {
                SeldaroLogger.d(LogTag, "markAttendanceFromShift: no shifts for $businessId")
                // runCatching is inline, so this returns from markAttendanceFromShift itself with
                // success(0), not just from the lambda.
                return Result.success(0)
            }
            // If shift ids repeat, associateBy keeps the last shift for each id.
            val shiftById: Map<String, Shift> = shifts.associateBy { it.id }

            // A missing or failing repository definition counts as no employees.
            val repository: EmployeeRepository? = try {
                // getKoinOrNull is null when Koin has not been started, which also counts as no
                // employees.
                KoinPlatform.getKoinOrNull()?.getOrNull<EmployeeRepository>()
            } catch (e: NoDefinitionFoundException) {
                null
            } catch (e: InstanceCreationException) {
                null
            }
            val employees: ArrayList<Employee> =
                repository?.allEmployee?.value
                    ?: ArrayList()
            if (employees.isEmpty()) {
                SeldaroLogger.d(LogTag, "markAttendanceFromShift: employee repo is empty; prime it first")
                return Result.success(0)
            }

            val ownerId = AuthHandler.shared().userId
            val ids = employees.mapNotNull { employee ->
                val shift = shiftById[employee.shiftId] ?: return@mapNotNull null
                if (!shiftIncludesWeekday(shift, weekday)) return@mapNotNull null
                CreateAttendanceRequest(
                    userId = employee.employeeUserId,
                    businessId = businessId,
                    storeId = "",
                    attendanceDate = date,
                    "",
                    status = "PENDING",
                    markedBy = ownerId,
                    markedByRole = "SYSTEM",
                )
            }
            if (ids.isEmpty()) return Result.success(0)

            val request = BulkMarkAttendanceRequest(
                attendances = ids,
                markedBy = ownerId,
                markedByRole = "SYSTEM",
            )
            val saved = bulkMarkSuspend(request)
            // The count is the number of rows returned, which may be below ids.size. Zero here is
            // still success, unlike markAllPresent.
            saved.size
        }
    }

    private suspend fun bulkMarkSuspend(request: BulkMarkAttendanceRequest): List<Attendance> =
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { }
            // Each call launches in a fresh scope not tied to the caller, and the empty
            // cancellation handler leaves the request running. An exception from bulkMark
            // resumes cont with that exception, so the caller gets a failure.
            CoroutineScope(Dispatchers.Default + SeldaroScope.loggingExceptionHandler(LogTag)).launch {
                try {
                    attendanceNetwork.bulkMark(request) { rows ->
                        if (cont.isActive) cont.resume(rows)
                    }
                } catch (e: Exception) {
                    if (cont.isActive) cont.resumeWithException(e)
                }
            }
        }

    private suspend fun retrieveShiftsSuspend(request: RetrieveShiftRequest): List<Shift> =
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { }
            CoroutineScope(Dispatchers.Default + SeldaroScope.loggingExceptionHandler(LogTag)).launch {
                try {
                    shiftNetwork.retrieve(request) { rows ->
                        if (cont.isActive) cont.resume(rows)
                    }
                } catch (e: Exception) {
                    if (cont.isActive) cont.resumeWithException(e)
                }
            }
        }
}

private const val LogTag = "AttendanceHandler"
