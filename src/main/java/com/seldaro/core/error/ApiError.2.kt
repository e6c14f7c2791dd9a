package com.seldaro.core.error

/** Returns the [ApiError] this result failed with, or null if it succeeded or failed otherwise. */
inline fun <T> kotlin.Result<T>.apiError(): ApiError? = exceptionOrNull() as? ApiError

/** Run [block] only if this result is a typed [ApiError]. */
inline fun <T> kotlin.Result<T>.onApiError(block: (ApiError) -> Unit): kotlin.Result<T> {
    (exceptionOrNull() as? ApiError)?.let(block)
    // Returns the receiver unchanged so the call can sit in a chain.
    return this
}

/** Map the success value with [transform], passing a failure through unchanged. */
inline fun <T, R> kotlin.Result<T>.mapSuccess(transform: (T) -> R): kotlin.Result<R> =
    exceptionOrNull()?.let { kotlin.Result.failure(it) } ?: kotlin.Result.success(transform(getOrThrow()))

/** Convert a nullable value into a Result, mapping null to a typed not-found ApiError. */
fun <T : Any> T?.toResult(
    errorCode: String = "not_found",
    errorMessage: String = "Resource not found",
): kotlin.Result<T> = when (this) {
    // The default code is "not_found", not ErrorCode.RES_NOT_FOUND; pass errorCode to get the
    // canonical string.
    null -> kotlin.Result.failure(ApiError.NotFound(errorCode, errorMessage))
    else -> kotlin.Result.success(this)
}
