package com.seldaro.core.feature.booking.network

/**
 * Each operation has a suspend form returning Result and a deprecated callback form. The callback
 * forms report a failure only as a null value.
 */
interface IBookingNetwork {

    // ============ Booking CRUD ============

    /**
     * Create a new booking
     */
    suspend fun createAsync(request: CreateBookingRequest): Result<BookingResponse>

    /**
     * Update an existing booking
     */
    suspend fun updateAsync(request: UpdateBookingRequest): Result<BookingResponse>

    /**
     * Retrieve a single booking by ID
     */
    suspend fun retrieveAsync(request: RetrieveBookingRequest): Result<BookingResponse>

    /**
     * Retrieve all bookings
     */
    suspend fun retrieveAllAsync(request: RetrieveAllBookingsRequest): Result<BookingListResponse>

    /**
     * Delete a booking
     */
    suspend fun deleteAsync(request: DeleteBookingRequest): Result<BookingOperationResponse>

    // ============ Booking Lifecycle ============

    /**
     * Confirm a booking
     */
    suspend fun confirmAsync(request: ConfirmBookingRequest): Result<BookingResponse>

    /**
     * Cancel a booking
     */
    suspend fun cancelAsync(request: CancelBookingRequest): Result<BookingResponse>

    /**
     * Complete a booking
     */
    suspend fun completeAsync(request: CompleteBookingRequest): Result<BookingResponse>

    /**
     * Reschedule a booking
     */
    suspend fun rescheduleAsync(request: RescheduleBookingRequest): Result<BookingResponse>

    // ============ Slot Management ============

    /**
     * Get available time slots for a booking
     */
    suspend fun getAvailableSlotsAsync(request: AvailableSlotsRequest): Result<TimeSlotListResponse>

    /**
     * Get provider's available time slots
     */
    suspend fun getProviderSlotsAsync(request: ProviderSlotsRequest): Result<TimeSlotListResponse>

    // ============ Special Operations ============

    /**
     * Start a booking service
     */
    suspend fun startServiceAsync(request: StartServiceRequest): Result<BookingResponse>

    // ============ Deprecated Callback Methods ============
    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    suspend fun create(request: CreateBookingRequest, onResult: (BookingResponse?) -> Unit)

    /**
     * The callback forms are still suspend functions, so callers must already be in a coroutine.
     * ReplaceWith drops onResult, so the caller must then unwrap the Result itself.
     */
    @Deprecated("Use updateAsync", ReplaceWith("updateAsync(request)"))
    suspend fun update(request: UpdateBookingRequest, onResult: (BookingResponse?) -> Unit)

    @Deprecated("Use retrieveAsync", ReplaceWith("retrieveAsync(request)"))
    suspend fun retrieve(request: RetrieveBookingRequest, onResult: (BookingResponse?) -> Unit)

    /**
     * Unlike retrieveAllAsync, this callback receives a String alongside the list. Migrating to
     * the Result form leaves only the BookingListResponse, so any use of that String needs
     * handling elsewhere.
     */
    @Deprecated("Use retrieveAllAsync", ReplaceWith("retrieveAllAsync(request)"))
    suspend fun retrieveAll(request: RetrieveAllBookingsRequest, onResult: (BookingListResponse?, String?) -> Unit)

    /**
     * Delete yields BookingOperationResponse rather than BookingResponse, unlike the other
     * single-booking operations.
     */
    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    suspend fun delete(request: DeleteBookingRequest, onResult: (BookingOperationResponse?) -> Unit)

    @Deprecated("Use confirmAsync", ReplaceWith("confirmAsync(request)"))
    suspend fun confirm(request: ConfirmBookingRequest, onResult: (BookingResponse?) -> Unit)

    @Deprecated("Use cancelAsync", ReplaceWith("cancelAsync(request)"))
    suspend fun cancel(request: CancelBookingRequest, onResult: (BookingResponse?) -> Unit)

    @Deprecated("Use completeAsync", ReplaceWith("completeAsync(request)"))
    suspend fun complete(request: CompleteBookingRequest, onResult: (BookingResponse?) -> Unit)

    @Deprecated("Use rescheduleAsync", ReplaceWith("rescheduleAsync(request)"))
    suspend fun reschedule(request: RescheduleBookingRequest, onResult: (BookingResponse?) -> Unit)

    @Deprecated("Use getAvailableSlotsAsync", ReplaceWith("getAvailableSlotsAsync(request)"))
    suspend fun getAvailableSlots(request: AvailableSlotsRequest, onResult: (TimeSlotListResponse?) -> Unit)

    @Deprecated("Use getProviderSlotsAsync", ReplaceWith("getProviderSlotsAsync(request)"))
    suspend fun getProviderSlots(request: ProviderSlotsRequest, onResult: (TimeSlotListResponse?) -> Unit)

    @Deprecated("Use startServiceAsync", ReplaceWith("startServiceAsync(request)"))
    suspend fun startService(request: StartServiceRequest, onResult: (BookingResponse?) -> Unit)
}
