package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

// Seating endpoints. The deprecated callback wrappers below run the suspending
// calls on [scope] and collapse their typed results to null or false.
class SeatingNetwork(private val client: HttpClient = getSeldaroClient()) {
  private val json: Json = AppJson.json

  /**
   * SupervisorJob keeps one failed call from cancelling the others on this scope. The empty
   * handler swallows any exception that escapes a launch, including one thrown by onResult, so
   * such a failure never reaches the caller and onResult is not called again.
   */
  private val scope =
    CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, _ -> })

  @Deprecated(
    message = "Collapses every failure to null; use createAsync, which returns a typed ApiError"
  )
  fun create(
    request: CreateSeatingRequest,
    onResult: (SeatingResponse?) -> Unit,
  ) {
    // onResult runs on a Dispatchers.Default thread, not the caller's thread, so UI callers must
    // switch threads themselves.
    scope.launch { createAsync(request).getOrNull().also(onResult) }
  }

  @Deprecated(
    message = "Collapses every failure to null; use updateAsync, which returns a typed ApiError"
  )
  fun update(
    request: UpdateSeatingRequest,
    onResult: (SeatingResponse?) -> Unit,
  ) {
    scope.launch { updateAsync(request).getOrNull().also(onResult) }
  }

  @Deprecated(
    message = "Collapses every failure to false; use deleteAsync, which returns a typed ApiError"
  )
  fun delete(
    seatingId: String,
    onResult: (Boolean) -> Unit,
  ) {
    // Only the success flag reaches the caller, so every failure looks the same and reports false.
    scope.launch { deleteAsync(seatingId).isSuccess.also(onResult) }
  }

  @Deprecated(
    message = "Collapses every failure to null; use retrieveAsync, which returns a typed ApiError"
  )
  fun retrieve(
    seatingId: String,
    onResult: (SeatingResponse?) -> Unit,
  ) {
    scope.launch { retrieveAsync(seatingId).getOrNull().also(onResult) }
  }

  @Deprecated(
    message =
      "Collapses every failure to null; use byGatheringAsync, which returns a typed ApiError",
  )
  fun byGathering(
    gatheringId: String,
    onResult: (SeatingListResponse?) -> Unit,
  ) {
    scope.launch { byGatheringAsync(gatheringId).getOrNull().also(onResult) }
  }

  @Deprecated(
    message = "Collapses every failure to null; use byEventAsync, which returns a typed ApiError"
  )
  fun byEvent(
    eventId: String,
    onResult: (SeatingResponse?) -> Unit,
  ) {
    scope.launch { byEventAsync(eventId).getOrNull().also(onResult) }
  }

  @Deprecated(
    message =
      "Collapses every failure to null; use assignAttendeeAsync, which returns a typed ApiError"
  )
  fun assignAttendee(
    request: AssignAttendeeRequest,
    onResult: (SeatingResponse?) -> Unit,
  ) {
    scope.launch { assignAttendeeAsync(request).getOrNull().also(onResult) }
  }

  @Deprecated(
    message =
      "Collapses every failure to null; use unassignAttendeeAsync, which returns a typed ApiError",
  )
  fun unassignAttendee(
    request: UnassignAttendeeRequest,
    onResult: (SeatingResponse?) -> Unit,
  ) {
    scope.launch { unassignAttendeeAsync(request).getOrNull().also(onResult) }
  }

  companion object {
    private const val TAG = "SeatingNetwork"

    // Resolved from Koin on every call; no instance is cached here.
    fun shared(): SeatingNetwork = KoinPlatform.getKoin().get()
  }
}
