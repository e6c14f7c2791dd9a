package com.seldaro.business.feature.attendance.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.attendance.model.Attendance
import com.seldaro.core.feature.attendance.model.AttendanceStatus
import com.seldaro.core.feature.attendance.network.AttendanceNetwork
import com.seldaro.core.feature.attendance.network.AttendanceStatsRequest
import com.seldaro.core.feature.attendance.network.BulkMarkAttendanceRequest
import com.seldaro.core.feature.attendance.network.CheckInRequest
import com.seldaro.core.feature.attendance.network.CheckOutRequest
import com.seldaro.core.feature.attendance.network.CreateAttendanceRequest
import com.seldaro.core.feature.attendance.network.RegularizeAttendanceRequest
import com.seldaro.core.feature.attendance.network.RetrieveAttendanceRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * State-holder for the attendance module. Caches the last-fetched rows +
 * derived per-day summary for the calendar/list views.
 *
 * Mutations (`mark`, `bulkMark`, `checkInSelf`, `checkOutSelf`, `regularize`)
 * update the cached rows with the row(s) returned by the network call.
 */
class AttendanceViewModel : AppViewModel() {

    companion object {
        /**
         * This is the row cap for one month fetch. Rows beyond it are not requested, so the
         * calendar counts only what came back.
         */
        private const val MONTH_FETCH_LIMIT = 500

        /**
         * Resolves the instance registered with Koin, so callers share whatever scope that
         * registration gives.
         */
        fun shared(): AttendanceViewModel = KoinPlatform.getKoin().get<AttendanceViewModel>()

        /**
         * Groups rows by attendanceDate into one summary per day. For example, three rows on one
         * date with PRESENT, WORK_FROM_HOME and ABSENT give present 2, absent 1 and total 3. Empty
         * input returns an empty map.
         */
        fun buildMonthCalendar(rows: List<Attendance>): Map<String, DaySummary> {
            if (rows.isEmpty()) return emptyMap()
            val byDate = rows.groupBy { it.attendanceDate }
            val out = HashMap<String, DaySummary>(byDate.size)
            for ((date, dayRows) in byDate) {
                // Rows with a blank date get no calendar entry, but they stay in allAttendance.
                if (date.isBlank()) continue
                var p = 0; var a = 0; var l = 0; var h = 0; var lv = 0
                for (x in dayRows) when (x.status) {
                    AttendanceStatus.PRESENT,
                    AttendanceStatus.WORK_FROM_HOME,
                    AttendanceStatus.ON_DUTY              -> p++
                    AttendanceStatus.ABSENT               -> a++
                    AttendanceStatus.LATE                 -> l++
                    AttendanceStatus.HALF_DAY             -> h++
                    AttendanceStatus.ON_LEAVE,
                    AttendanceStatus.HOLIDAY,
                    AttendanceStatus.WEEK_OFF             -> lv++
                    else -> Unit
                }
                // The total counts every row for the date, including statuses that fall into the
                // else branch. Because of that, the total can be larger than the sum of the five
                // buckets.
                out[date] = DaySummary(date, p, a, l, h, lv, dayRows.size)
            }
            return out
        }
    }

    private val attendanceNetwork: AttendanceNetwork

    private val _allAttendance = MutableStateFlow<List<Attendance>>(emptyList())
    val allAttendance: StateFlow<List<Attendance>> = _allAttendance.asStateFlow()

    private val _monthCalendar = MutableStateFlow<Map<String, DaySummary>>(emptyMap())
    val monthCalendar: StateFlow<Map<String, DaySummary>> = _monthCalendar.asStateFlow()

    private val _stats = MutableStateFlow<TypedAttendanceStats?>(null)
    val stats: StateFlow<TypedAttendanceStats?> = _stats.asStateFlow()

    private val _isLoadingFlow = MutableStateFlow(false)
    override val isLoading: StateFlow<Boolean> = _isLoadingFlow.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _selectedDate = MutableStateFlow<String>("")
    val selectedDate: StateFlow<String> = _selectedDate.asStateFlow()

    init {
        attendanceNetwork = AttendanceNetwork.shared()
    }

    // ── Reads ────────────────────────────────────────────────────────────

    fun loadForBusiness(businessId: String) {
        if (businessId.isBlank()) { emitError("businessId is required"); return }
        runRetrieve(RetrieveAttendanceRequest(businessId = businessId), tag = "loadForBusiness")
    }

    fun loadForUser(userId: String) {
        if (userId.isBlank()) { emitError("userId is required"); return }
        // The user filter is sent with a blank businessId.
        runRetrieve(RetrieveAttendanceRequest(userId = userId, businessId = ""), tag = "loadForUser")
    }

    fun loadForDate(businessId: String, date: String) {
        if (businessId.isBlank() || date.isBlank()) { emitError("businessId and date are required"); return }
        runRetrieve(RetrieveAttendanceRequest(businessId = businessId, attendanceDate = date), tag = "loadForDate")
    }

    fun loadMonthCalendar(businessId: String, yyyyMm: String) {
        // Only the length is checked. The value is used as the "yyyy-MM" prefix of both range
        // bounds, so "2024-03" gives the range 2024-03-01 to 2024-03-31.
        if (businessId.isBlank() || yyyyMm.length < 7) { emitError("businessId and yyyyMm are required"); return }
        // Day 31 serves as the upper bound of the range for every month.
        val req = RetrieveAttendanceRequest(
            businessId = businessId, fromDate = "$yyyyMm-01", toDate = "$yyyyMm-31", limit = MONTH_FETCH_LIMIT,
        )
        startLoad()
        scope.launch {
            attendanceNetwork.retrieve(req) { rows ->
                stopLoad()
                // The rows and their calendar are emitted together from the same list, so the two
                // stay consistent.
                scope.launch {
                    _allAttendance.emit(rows)
                    _monthCalendar.emit(buildMonthCalendar(rows))
                }
            }
        }
    }

    fun loadStats(businessId: String, fromDate: String, toDate: String) {
        if (businessId.isBlank() || fromDate.isBlank() || toDate.isBlank()) {
            emitError("businessId, fromDate and toDate are required"); return
        }
        val req = AttendanceStatsRequest(businessId = businessId, startDate = fromDate, endDate = toDate)
        startLoad()
        scope.launch {
            attendanceNetwork.stats(req) { map ->
                stopLoad()
                // A null response clears any previously loaded stats.
                scope.launch { _stats.emit(map?.let { TypedAttendanceStats.fromMap(it) }) }
            }
        }
    }

    // ── Mark / bulk mark ─────────────────────────────────────────────────

    fun mark(
        userId: String,
        businessId: String,
        date: String,
        status: String,
        type: String = "REGULAR",
        notes: String = "",
        callback: (Boolean) -> Unit = {},
    ) {
        if (userId.isBlank() || businessId.isBlank() || date.isBlank() || status.isBlank()) {
            emitError("userId, businessId, date and status are required"); callback(false); return
        }
        // The signed-in user is recorded as the marker, and the role is always sent as "MANAGER".
        val markerId = AuthHandler.shared().userId
        val req = CreateAttendanceRequest(
            userId, businessId, "", date, "",
            status = status, type = type, notes = notes,
            markedBy = markerId, markedByRole = "MANAGER",
        )
        startLoad()
        scope.launch {
            attendanceNetwork.create(req) { row ->
                stopLoad()
                if (row == null) {
                    SeldaroLogger.e("AttendanceViewModel", "mark: create returned null")
                    emitError("mark: create returned null"); callback(false); return@create
                }
                appendOrReplace(row)
                // appendOrReplace updates the cache in its own coroutine, so the cache may still
                // be stale when this callback runs.
                callback(true)
            }
        }
    }

    fun bulkMark(items: List<MarkRequest>, callback: (Boolean) -> Unit = {}) {
        // An empty batch reports success and makes no network call.
        if (items.isEmpty()) { callback(true); return }
        val markerId = AuthHandler.shared().userId
        val entries = items.map {
            CreateAttendanceRequest(
                it.userId, it.businessId, it.storeId, it.date, "",
                status = it.status, type = it.type,
                notes = it.notes, markedBy = markerId, markedByRole = "MANAGER",
            )
        }
        val req = BulkMarkAttendanceRequest(attendances = entries, markedBy = markerId, markedByRole = "MANAGER")
        startLoad()
        scope.launch {
            attendanceNetwork.bulkMark(req) { rows ->
                stopLoad()
                // An empty response counts as a failure, and the cache is left unchanged.
                if (rows.isEmpty()) {
                    SeldaroLogger.e("AttendanceViewModel", "bulkMark: empty payload")
                    emitError("bulkMark: empty payload"); callback(false); return@bulkMark
                }
                scope.launch {
                    val current = _allAttendance.value.toMutableList()
                    for (r in rows) {
                        // Same matching rule as appendOrReplace: returned rows with a blank id are
                        // always appended.
                        val idx = current.indexOfFirst { it.id == r.id && r.id.isNotBlank() }
                        if (idx >= 0) current[idx] = r else current.add(r)
                    }
                    _allAttendance.emit(current)
                    _monthCalendar.emit(buildMonthCalendar(current))
                }
                // The callback fires without waiting for the launched update. When it runs,
                // allAttendance and monthCalendar may not yet hold the new rows.
                callback(true)
            }
        }
    }

    // ── Self check-in / check-out ────────────────────────────────────────

    fun checkInSelf(businessId: String, location: String = "", callback: (Boolean) -> Unit = {}) {
        if (businessId.isBlank()) { emitError("businessId is required"); callback(false); return }
        val userId = AuthHandler.shared().userId
        val req = CheckInRequest(userId, businessId, "", location = location)
        startLoad()
        scope.launch {
            attendanceNetwork.checkIn(req) { row ->
                stopLoad()
                if (row == null) {
                    SeldaroLogger.e("AttendanceViewModel", "checkInSelf: null payload")
                    emitError("checkInSelf: null payload"); callback(false); return@checkIn
                }
                appendOrReplace(row); callback(true)
            }
        }
    }

    fun checkOutSelf(businessId: String, callback: (Boolean) -> Unit = {}) {
        val userId = AuthHandler.shared().userId
        // Only rows already cached in allAttendance are searched. If nothing has been loaded,
        // check-out fails without a network call. A blank businessId matches an open row in any
        // business, and the first match wins.
        val open = _allAttendance.value.firstOrNull { a ->
            a.userId == userId && (businessId.isBlank() || a.businessId == businessId) &&
                a.checkInTime.isNotBlank() && a.checkOutTime.isBlank()
        }
        if (open == null) {
            SeldaroLogger.e("AttendanceViewModel", "checkOutSelf: no open attendance to close")
            emitError("checkOutSelf: no open attendance to close"); callback(false); return
        }
        val req = CheckOutRequest(attendanceId = open.id)
        startLoad()
        scope.launch {
            attendanceNetwork.checkOut(req) { row ->
                stopLoad()
                if (row == null) {
                    SeldaroLogger.e("AttendanceViewModel", "checkOutSelf: null payload")
                    emitError("checkOutSelf: null payload"); callback(false); return@checkOut
                }
                appendOrReplace(row); callback(true)
            }
        }
    }

    // ── Regularize ───────────────────────────────────────────────────────

    fun regularize(attendanceId: String, reason: String, callback: (Boolean) -> Unit = {}) {
        if (attendanceId.isBlank() || reason.isBlank()) {
            emitError("attendanceId and reason are required"); callback(false); return
        }
        val markerId = AuthHandler.shared().userId
        // The check-in and check-out times are copied from the cached row. If the id is not
        // cached, both are sent as empty strings.
        val cur = _allAttendance.value.firstOrNull { it.id == attendanceId }
        val req = RegularizeAttendanceRequest(
            attendanceId = attendanceId,
            checkInTime = cur?.checkInTime ?: "",
            checkOutTime = cur?.checkOutTime ?: "",
            reason = reason,
            requestedBy = markerId,
        )
        startLoad()
        scope.launch {
            attendanceNetwork.regularize(req) { row ->
                stopLoad()
                if (row == null) {
                    SeldaroLogger.e("AttendanceViewModel", "regularize: null payload")
                    emitError("regularize: null payload"); callback(false); return@regularize
                }
                appendOrReplace(row); callback(true)
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    fun selectDate(date: String) { scope.launch { _selectedDate.emit(date) } }

    fun clearError() { scope.launch { _error.emit(null) } }

    private fun runRetrieve(req: RetrieveAttendanceRequest, tag: String) {
        startLoad()
        scope.launch {
            attendanceNetwork.retrieve(req) { rows ->
                stopLoad()
                // An empty result still replaces the cached rows and the calendar. The log line is
                // the only sign of it.
                if (rows.isEmpty()) SeldaroLogger.d("AttendanceViewModel", "$tag: empty result")
                scope.launch {
                    _allAttendance.emit(rows)
                    _monthCalendar.emit(buildMonthCalendar(rows))
                }
            }
        }
    }

    private fun appendOrReplace(row: Attendance) {
        scope.launch {
            val list = _allAttendance.value.toMutableList()
            // A blank id never matches, so a row with a blank id is always inserted as new instead
            // of replacing one. New rows go to the front here, while bulkMark appends them at the
            // end.
            val idx = list.indexOfFirst { it.id == row.id && row.id.isNotBlank() }
            if (idx >= 0) list[idx] = row else list.add(0, row)
            _allAttendance.emit(list)
            _monthCalendar.emit(buildMonthCalendar(list))
        }
    }

    /**
     * This sets both the local isLoading flow and the base-class loading state. Every network call
     * pairs one startLoad with one stopLoad, run first in its callback, so failure paths also
     * clear loading.
     */
    private fun startLoad() { scope.launch { _isLoadingFlow.emit(true) }; startLoading() }
    private fun stopLoad() { scope.launch { _isLoadingFlow.emit(false) }; stopLoading() }
    private fun emitError(message: String) { scope.launch { _error.emit(message) } }
}
