package com.seldaro.core.error

/**
 * API 오류 모델.
 *
 * 모든 서브타입은 `code` + `message` 페어를 갖추며,
 * 선택적으로 `param` / `docUrl` 을 가집니다.
 */
sealed class ApiError(
    open val code: String,
    override val message: String?,
    open val param: String?,
    open val docUrl: String?,
    override val cause: Throwable?,
) : Exception(message, cause) {

    /** 인증 / 권한 오류 */
    data class Auth(
        override val code: String = "auth_error",
        override val message: String,
        override val param: String? = null,
        override val docUrl: String? = null,
    ) : ApiError(code, message, param, docUrl, cause = null)

    /** 검증 오류 */
    data class Validation(
        override val code: String = "validation_error",
        override val message: String,
        val fields: Map<String, String> = emptyMap(),
        override val param: String? = null,
        override val docUrl: String? = null,
    ) : ApiError(code, message, param, docUrl, cause = null)

    /** 자원 없음 */
    data class NotFound(
        override val code: String = "not_found",
        override val message: String,
        override val param: String? = null,
        override val docUrl: String? = null,
    ) : ApiError(code, message, param, docUrl, cause = null)

    /** 서버 오류 (HTTP 상태코드 보존) */
    data class Server(
        override val code: String = "server_error",
        override val message: String,
        val httpCode: Int,
        override val param: String? = null,
        override val docUrl: String? = null,
    ) : ApiError(code, message, param, docUrl, cause = null)

    /** 네트워크 계층 오류 */
    data class Network(
        override val code: String = "network_error",
        override val message: String,
        override val cause: Throwable,
        override val param: String? = null,
        override val docUrl: String? = null,
    ) : ApiError(code, message, param, docUrl, cause = cause)

    /** 타임아웃 */
    data class Timeout(
        override val code: String = "timeout_error",
        override val message: String = "Request timed out",
        override val cause: Throwable? = null,
        override val param: String? = null,
        override val docUrl: String? = null,
    ) : ApiError(code, message, param, docUrl, cause = cause)
}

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
