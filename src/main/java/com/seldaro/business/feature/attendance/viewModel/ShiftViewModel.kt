/*
 * Keeps a business's shift list and its default shift in state flows for observers, changing them
 * only after server calls succeed. Retrieve, create, update and delete go through the shift
 * network helper and continue in its callbacks, while setDefault and assignUsers post JSON
 * directly and read a status envelope. Each request method first checks its input, reports
 * failures through error and, where given, a callback, and wraps the request in startLoad and
 * stopLoad. State writes run in separately launched coroutines, so the flows can change just after
 * a callback has already been called.
 */
package com.seldaro.business.feature.attendance.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.attendance.model.Shift
import com.seldaro.core.feature.attendance.network.CreateShiftRequest
import com.seldaro.core.feature.attendance.network.DeleteShiftRequest
import com.seldaro.core.feature.attendance.network.RetrieveShiftRequest
import com.seldaro.core.feature.attendance.network.ShiftNetwork
import com.seldaro.core.feature.attendance.network.UpdateShiftRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Holds the shifts of a business.
 *
 * Create, update, delete and retrieve go through [ShiftNetwork]; the admin-only endpoints
 * (`set-default`, `assign-users`) are posted directly with Ktor.
 */
class ShiftViewModel : AppViewModel() {

    private val shiftNetwork: ShiftNetwork = ShiftNetwork.shared()
    private val json: Json = AppJson.json

    /**
     * New shifts from appendOrReplace go to the front; delete removes entries by id;
     * loadForBusiness replaces the whole list.
     */
    private val _allShifts = MutableStateFlow<List<Shift>>(emptyList())
    val allShifts: StateFlow<List<Shift>> = _allShifts.asStateFlow()

    /**
     * Tracks the shift flagged isDefault; null when none is loaded or when the default shift is
     * deleted.
     */
    private val _defaultShift = MutableStateFlow<Shift?>(null)
    val defaultShift: StateFlow<Shift?> = _defaultShift.asStateFlow()

    /**
     * Kept apart from the base class's loading state, but startLoad and stopLoad update both
     * together.
     */
    private val _isLoadingFlow = MutableStateFlow(false)
    override val isLoading: StateFlow<Boolean> = _isLoadingFlow.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun loadForBusiness(businessId: String) {
        // The return inside ifBlank leaves the whole function, so a blank or whitespace-only id
        // emits an error and starts neither a request nor loading.
        val resolved = businessId.ifBlank { emitError("businessId is required"); return }
        val request = RetrieveShiftRequest(businessId = resolved)
        startLoad()
        scope.launch {
            shiftNetwork.retrieve(request) { shifts ->
                stopLoad()
                scope.launch {
                    // Replaces rather than merges, so shifts added locally before the load
                    // finishes are dropped.
                    _allShifts.emit(shifts)
                    // Only the first flagged shift counts: for [A, B(default), C(default)] the
                    // default becomes B.
                    _defaultShift.emit(shifts.firstOrNull { it.isDefault })
                }
            }
        }
    }

    fun create(shift: Shift, callback: (Boolean) -> Unit = {}) {
        // Only businessId and name are checked; storeId and times pass through unchecked.
        if (shift.businessId.isBlank() || shift.name.isBlank()) {
            emitError("businessId and name are required"); callback(false); return
        }
        // shiftType is sent as the enum constant's name string.
        val request = CreateShiftRequest(
            businessId = shift.businessId,
            storeId = shift.storeId,
            name = shift.name,
            startTime = shift.startTime,
            endTime = shift.endTime,
            shiftType = shift.shiftType.name,
        )
        startLoad()
        scope.launch {
            shiftNetwork.create(request) { created ->
                stopLoad()
                // A null result counts as failure and leaves the list unchanged.
                if (created != null) { appendOrReplace(created); callback(true) }
                else { SeldaroLogger.e(TAG, "create: null payload"); emitError("create: null payload"); callback(false) }
            }
        }
    }

    fun update(shift: Shift, callback: (Boolean) -> Unit = {}) {
        if (shift.id.isBlank()) { emitError("shift.id is required"); callback(false); return }
        // Only name, times and isActive are sent; edits to other fields are not sent, and the list
        // takes whatever shift the server returns.
        val request = UpdateShiftRequest(
            shiftId = shift.id,
            name = shift.name,
            startTime = shift.startTime,
            endTime = shift.endTime,
            isActive = shift.isActive,
        )
        startLoad()
        scope.launch {
            shiftNetwork.update(request) { updated ->
                stopLoad()
                if (updated != null) { appendOrReplace(updated); callback(true) }
                else { SeldaroLogger.e(TAG, "update: null payload"); emitError("update: null payload"); callback(false) }
            }
        }
    }

    fun delete(id: String, callback: (Boolean) -> Unit = {}) {
        if (id.isBlank()) { emitError("id is required"); callback(false); return }
        // The current user's id is recorded as deletedBy.
        val deletedBy = AuthHandler.shared().userId
        val request = DeleteShiftRequest(shiftId = id, deletedBy = deletedBy)
        startLoad()
        scope.launch {
            shiftNetwork.delete(request) { ok ->
                stopLoad()
                if (ok) {
                    scope.launch {
                        _allShifts.emit(_allShifts.value.filter { it.id != id })
                        // Clears the default only when the deleted shift was the default.
                        if (_defaultShift.value?.id == id) _defaultShift.emit(null)
                    }
                    // Called before the launched removal has necessarily run.
                    callback(true)
                } else {
                    SeldaroLogger.e(TAG, "delete: server returned failure")
                    emitError("delete: server returned failure")
                    callback(false)
                }
            }
        }
    }

    // ---- Admin-only endpoints (/api/shift) ----

    fun setDefault(id: String, callback: (Boolean) -> Unit = {}) {
        if (id.isBlank()) { emitError("id is required"); callback(false); return }
        startLoad()
        scope.launch {
            val ok = postShiftAdmin(route = "/set-default", body = SetDefaultShiftBody(id, AuthHandler.shared().userId), tag = "setDefault")
            stopLoad()
            if (ok) {
                scope.launch {
                    // For [A(default), B] and setDefault(B) this gives [A false, B true] with B as
                    // default; if the id is absent, every shift is unflagged and the default
                    // becomes null.
                    val updated = _allShifts.value.map { s ->
                        if (s.id == id) s.copy(isDefault = true).preserveBase(s)
                        else s.copy(isDefault = false).preserveBase(s)
                    }
                    _allShifts.emit(updated)
                    _defaultShift.emit(updated.find { it.id == id })
                }
            }
            // Reports the server's answer; on failure postShiftAdmin has already emitted the
            // error.
            callback(ok)
        }
    }

    fun assignUsers(shiftId: String, userIds: List<String>, callback: (Boolean) -> Unit = {}) {
        // No local state changes here, and an empty userIds list is still posted.
        if (shiftId.isBlank()) { emitError("shiftId is required"); callback(false); return }
        startLoad()
        scope.launch {
            val ok = postShiftAdmin(
                route = "/assign-users",
                body = AssignUsersBody(shiftId, userIds, AuthHandler.shared().userId),
                tag = "assignUsers",
            )
            stopLoad()
            callback(ok)
        }
    }

    fun clearError() { scope.launch { _error.emit(null) } }

    // ---------------- Private ----------------

    private suspend inline fun <reified T> postShiftAdmin(
        route: String, body: T, tag: String,
    ): Boolean {
        // Yields true only when the envelope status equals SUCCESS ignoring case; a blank body,
        // another status, a parse error or a network exception each give false and emit an error.
        return try {
            // The route is appended to the "/api/shift" base.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/shift", route)
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                // A fresh key is made per call, so calling the method again is sent as a new
                // request.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(body)
            }
            val raw = response.bodyAsText()
            if (raw.isBlank()) { SeldaroLogger.e(TAG, "$tag: blank body from $route"); emitError("$tag: blank response"); return false }
            // Decoding errors thrown here are handled by the catch below.
            val parsed = json.decodeFromString(ShiftAdminEnvelope.serializer(), raw)
            val ok = parsed.status.equals("SUCCESS", ignoreCase = true)
            if (!ok) {
                val message = "$tag: ${parsed.message ?: "server rejected"}"
                SeldaroLogger.e(TAG, message)
                emitError(message)
            }
            ok
        } catch (e: Throwable) {
            // Cancellation is rethrown so coroutine cancellation is not reported as a request
            // failure.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "$tag failed", e); emitError("$tag: ${e.message ?: "request failed"}"); false
        }
    }

    private fun appendOrReplace(shift: Shift) {
        scope.launch {
            val current = _allShifts.value.toMutableList()
            // A blank id never matches, so a shift without an id is always inserted at the front,
            // even if one like it is already there.
            val idx = current.indexOfFirst { it.id == shift.id && shift.id.isNotBlank() }
            if (idx >= 0) current[idx] = shift else current.add(0, shift)
            _allShifts.emit(current)
            // A shift without isDefault leaves the current default as it was.
            if (shift.isDefault) _defaultShift.emit(shift)
        }
    }

    /**
     * Updates this class's flow and the base class's loading state together.
     */
    private fun startLoad() { scope.launch { _isLoadingFlow.emit(true) }; startLoading() }
    private fun stopLoad() { scope.launch { _isLoadingFlow.emit(false) }; stopLoading() }
    /**
     * Emitted in a launched coroutine, so error may change after the caller has moved on.
     */
    private fun emitError(message: String) { scope.launch { _error.emit(message) } }

    companion object {
        private const val TAG = "ShiftViewModel"

        /**
         * Returns whatever instance the global Koin container provides for this type.
         */
        fun shared(): ShiftViewModel = KoinPlatform.getKoin().get()
    }
}
