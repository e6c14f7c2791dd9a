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
        val networkCause: Throwable,
        override val param: String? = null,
        override val docUrl: String? = null,
    ) : ApiError(code, message, param, docUrl, cause = networkCause)

    /** 타임아웃 */
    data class Timeout(
        override val code: String = "timeout_error",
        override val message: String = "Request timed out",
        val timeoutCause: Throwable? = null,
        override val param: String? = null,
        override val docUrl: String? = null,
    ) : ApiError(code, message, param, docUrl, cause = timeoutCause)
}
