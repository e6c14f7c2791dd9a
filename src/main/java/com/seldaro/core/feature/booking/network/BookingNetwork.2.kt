package com.seldaro.core.feature.booking.network

import com.seldaro.core.network.rest.BaseNetwork

class BookingNetwork : BaseNetwork(), IBookingNetwork {

    @Deprecated("Use confirmAsync", ReplaceWith("confirmAsync(request)"))
    override suspend fun confirm(
        request: ConfirmBookingRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        // A failed call reaches the callback as null, so callers cannot tell the error apart from
        // an empty response; the callback runs exactly once.
        onResult(confirmAsync(request).getOrNull())
    }

    @Deprecated("Use completeAsync", ReplaceWith("completeAsync(request)"))
    override suspend fun complete(request: CompleteBookingRequest, onResult: (BookingResponse?) -> Unit) {
        // Same contract as confirm: failure becomes null.
        onResult(completeAsync(request).getOrNull())
    }

    @Deprecated("Use startServiceAsync", ReplaceWith("startServiceAsync(request)"))
    override suspend fun startService(
        request: StartServiceRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        onResult(startServiceAsync(request).getOrNull())
    }
}
