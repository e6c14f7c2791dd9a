/*
 * Declares the coupon operations a network layer must provide: create, retrieve one or all,
 * update, delete, validate, apply, check usage and read usage history. Each operation appears
 * twice, as a deprecated callback form and as an Async form that returns a Kotlin Result. Both
 * forms are suspend functions, so even the callback form must be called from a coroutine. The
 * interface holds no shared state and requires no order between calls.
 */
package com.seldaro.core.feature.coupon.network

/**
 * Coupon management network operations.
 *
 * Callback wrappers `@Deprecated("Use xxxAsync", ReplaceWith(...))` ship alongside
 * the Result-based methods.
 */
interface ICouponCodeNetwork {

    /**
     * The ReplaceWith expression lets the IDE rewrite a call such as create(request, cb) into
     * createAsync(request). The lambda is dropped, so the caller must then unwrap the Result
     * itself.
     */
    @Deprecated(
        message = "Use createAsync",
        replaceWith = ReplaceWith("createAsync(request)")
    )
    suspend fun create(request: CreateCouponCodeRequest, onResult: (CouponCodeResponse?) -> Unit)
    /**
     * Success and failure both come back in the returned Result, rather than as a nullable value
     * passed to a lambda.
     */
    suspend fun createAsync(request: CreateCouponCodeRequest): Result<CouponCodeResponse>

    @Deprecated(
        message = "Use retrieveAsync",
        replaceWith = ReplaceWith("retrieveAsync(request)")
    )
    suspend fun retrieve(request: RetrieveCouponCodeRequest, onResult: (CouponCodeResponse?) -> Unit)
    suspend fun retrieveAsync(request: RetrieveCouponCodeRequest): Result<CouponCodeResponse>

    @Deprecated(
        message = "Use retrieveAllAsync",
        replaceWith = ReplaceWith("retrieveAllAsync(request)")
    )
    /**
     * Unlike the single-item callbacks, this one also receives a nullable String next to the list
     * response. checkUsage and getUsageHistory use the same two-argument shape.
     */
    suspend fun retrieveAll(request: RetrieveAllCouponCodesRequest, onResult: (CouponCodeListResponse?, String?) -> Unit)
    suspend fun retrieveAllAsync(request: RetrieveAllCouponCodesRequest): Result<CouponCodeListResponse>

    @Deprecated(
        message = "Use updateAsync",
        replaceWith = ReplaceWith("updateAsync(request)")
    )
    suspend fun update(request: UpdateCouponCodeRequest, onResult: (CouponCodeResponse?) -> Unit)
    suspend fun updateAsync(request: UpdateCouponCodeRequest): Result<CouponCodeResponse>

    @Deprecated(
        message = "Use deleteAsync",
        replaceWith = ReplaceWith("deleteAsync(request)")
    )
    /**
     * Delete yields a status response rather than the coupon itself.
     */
    suspend fun delete(request: DeleteCouponCodeRequest, onResult: (CouponCodeStatusResponse?) -> Unit)
    suspend fun deleteAsync(request: DeleteCouponCodeRequest): Result<CouponCodeStatusResponse>

    @Deprecated(
        message = "Use validateAsync",
        replaceWith = ReplaceWith("validateAsync(request)")
    )
    suspend fun validate(
        request: ValidateCouponCodeRequest,
        onResult: (CouponCodeValidationResponse?) -> Unit
    )
    suspend fun validateAsync(request: ValidateCouponCodeRequest): Result<CouponCodeValidationResponse>

    @Deprecated(
        message = "Use applyAsync",
        replaceWith = ReplaceWith("applyAsync(request)")
    )
    suspend fun apply(request: ApplyCouponCodeRequest, onResult: (CouponCodeUsageResponse?) -> Unit)
    suspend fun applyAsync(request: ApplyCouponCodeRequest): Result<CouponCodeUsageResponse>

    @Deprecated(
        message = "Use checkUsageAsync",
        replaceWith = ReplaceWith("checkUsageAsync(request)")
    )
    suspend fun checkUsage(
        request: CheckCouponUsageRequest,
        onResult: (CouponCodeUsageListResponse?, String?) -> Unit
    )
    suspend fun checkUsageAsync(request: CheckCouponUsageRequest): Result<CouponCodeUsageListResponse>

    @Deprecated(
        message = "Use getUsageHistoryAsync",
        replaceWith = ReplaceWith("getUsageHistoryAsync(request)")
    )
    suspend fun getUsageHistory(
        request: GetCouponUsageHistoryRequest,
        onResult: (CouponCodeUsageListResponse?, String?) -> Unit
    )
    suspend fun getUsageHistoryAsync(request: GetCouponUsageHistoryRequest): Result<CouponCodeUsageListResponse>
}
