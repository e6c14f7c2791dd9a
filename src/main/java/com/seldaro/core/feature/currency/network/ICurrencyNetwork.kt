/*
 * Declares five suspend currency operations that return Result, each paired with a deprecated
 * callback form that takes the same request type.
 */
package com.seldaro.core.feature.currency.network

interface ICurrencyNetwork {
    /**
     * The response is wrapped in Result, so a caller gets a failure back as a value through this
     * return type.
     */
    suspend fun createAsync(request: CreateCurrencyRequest): Result<CreateCurrencyResponse>
    suspend fun updateAsync(request: UpdateCurrencyRequest): Result<UpdateCurrencyResponse>
    suspend fun deleteAsync(request: DeleteCurrencyRequest): Result<DeleteCurrencyResponse>
    suspend fun listAsync(request: FetchAllCurrencyRequest): Result<FetchAllCurrencyResponse>
    suspend fun findAsync(request: FindCurrencyRequest): Result<FindCurrencyResponse>

    /**
     * Each callback form's onResult receives only a response type, so it has no parameter that
     * carries a failure; ReplaceWith lets the IDE rewrite a call to the matching Result form.
     */
    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    suspend fun create(request: CreateCurrencyRequest, onResult: (CreateCurrencyResponse) -> Unit)
    @Deprecated("Use updateAsync", ReplaceWith("updateAsync(request)"))
    suspend fun update(request: UpdateCurrencyRequest, onResult: (UpdateCurrencyResponse) -> Unit)
    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    suspend fun delete(request: DeleteCurrencyRequest, onResult: (DeleteCurrencyResponse) -> Unit)
    @Deprecated("Use listAsync", ReplaceWith("listAsync(request)"))
    suspend fun list(request: FetchAllCurrencyRequest, onResult: (FetchAllCurrencyResponse) -> Unit)
    @Deprecated("Use findAsync", ReplaceWith("findAsync(request)"))
    suspend fun find(request: FindCurrencyRequest, onResult: (FindCurrencyResponse) -> Unit)
}
