package com.seldaro.core.feature.booking.network

import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.HttpClient
import org.koin.mp.KoinPlatform

// Booking network client. The deprecated callback-style calls below delegate to the
// suspend *Async versions and report a null result on failure.
internal class BookingNetwork(
    private val client: HttpClient = getSeldaroClient()
) : BaseNetwork(), IBookingNetwork {

    companion object {
        private const val TAG = "BookingNetwork"

        /**
         * Resolved from the global Koin container on every call, so Koin must be started with a
         * BookingNetwork definition first, or get throws.
         */
        fun shared(): BookingNetwork = KoinPlatform.getKoin().get<BookingNetwork>()
    }

    /**
     * Each deprecated wrapper below follows this pattern of suspending on its Async counterpart
     * and then reporting through the callback.
     */
    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    override suspend fun create(
        request: CreateBookingRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        // fold runs exactly one branch, so onResult fires once after the call completes. The
        // failure cause is dropped, and a null result is the only sign of an error. An exception
        // thrown inside onResult is not caught here and reaches the caller.
        createAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use retrieveAsync", ReplaceWith("retrieveAsync(request)"))
    override suspend fun retrieve(
        request: RetrieveBookingRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        retrieveAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use retrieveAllAsync", ReplaceWith("retrieveAllAsync(request)"))
    override suspend fun retrieveAll(
        request: RetrieveAllBookingsRequest,
        onResult: (BookingListResponse?, String?) -> Unit
    ) {
        // Unlike the other wrappers, failure passes the throwable's message as the second
        // argument, which can itself be null, so both arguments may be null.
        retrieveAllAsync(request).fold(
            onSuccess = { onResult(it, null) },
            onFailure = { onResult(null, it.message) }
        )
    }

    @Deprecated("Use updateAsync", ReplaceWith("updateAsync(request)"))
    override suspend fun update(
        request: UpdateBookingRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        updateAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    override suspend fun delete(
        request: DeleteBookingRequest,
        onResult: (BookingOperationResponse?) -> Unit
    ) {
        deleteAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use cancelAsync", ReplaceWith("cancelAsync(request)"))
    override suspend fun cancel(
        request: CancelBookingRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        cancelAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use rescheduleAsync", ReplaceWith("rescheduleAsync(request)"))
    override suspend fun reschedule(
        request: RescheduleBookingRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        rescheduleAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use getAvailableSlotsAsync", ReplaceWith("getAvailableSlotsAsync(request)"))
    override suspend fun getAvailableSlots(
        request: AvailableSlotsRequest,
        onResult: (TimeSlotListResponse?) -> Unit
    ) {
        getAvailableSlotsAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use getProviderSlotsAsync", ReplaceWith("getProviderSlotsAsync(request)"))
    override suspend fun getProviderSlots(
        request: ProviderSlotsRequest,
        onResult: (TimeSlotListResponse?) -> Unit
    ) {
        getProviderSlotsAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

}
