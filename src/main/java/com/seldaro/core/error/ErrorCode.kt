/*
 * Defines the dotted error code strings that an ErrorResponse.code, as filled by
 * decodeErrorEnvelope, can be compared against with plain equality, and the part before the dot
 * groups each code by area. A body with no usable code decodes to an empty code, which equals none
 * of these values. Being const vals, the strings are inlined wherever they are used, so changing
 * one reaches other compiled modules only after they are rebuilt. It is the string, not the Kotlin
 * name, that must agree with the wire.
 */
package com.seldaro.core.error

/** Canonical error codes. Match by string constant. */
@Suppress("unused")
object ErrorCode {

    // ── Authentication ────────────────────────────────────────────────────────
    const val AUTH_TOKEN_EXPIRED        = "auth.token_expired"
    const val AUTH_TOKEN_INVALID        = "auth.token_invalid"
    const val AUTH_MAGIC_LINK_USED      = "auth.magic_link_used"
    const val AUTH_MAGIC_LINK_EXPIRED   = "auth.magic_link_expired"
    const val AUTH_STEP_UP_REQUIRED     = "auth.step_up_required"
    const val AUTH_USER_DISABLED        = "auth.user_disabled"
    const val AUTH_INVALID_CREDENTIALS  = "auth.invalid_credentials"
    const val AUTH_OTP_INVALID          = "auth.otp_invalid"
    const val AUTH_OTP_EXPIRED          = "auth.otp_expired"
    const val AUTH_OTP_RATE_LIMITED     = "auth.otp_rate_limited"
    const val AUTH_PASSKEY_CHALLENGE_EXPIRED    = "auth.passkey_challenge_expired"
    const val AUTH_PASSKEY_VERIFICATION_FAILED  = "auth.passkey_verification_failed"
    /**
     * The wire value ends in "no_profile_for_appid", which the constant name shortens, so matching
     * has to use this constant rather than a string built from its name.
     */
    const val AUTH_NO_PROFILE           = "auth.no_profile_for_appid"
    const val AUTH_AGE_GATE_REQUIRED    = "auth.age_gate_required"
    const val AUTH_CONSENT_REQUIRED     = "auth.consent_required"

    // ── Permission ────────────────────────────────────────────────────────────
    const val PERM_INSUFFICIENT_ROLE    = "perm.insufficient_role"
    /**
     * The value reads "not_resource_owner" while the name says only NOT_OWNER.
     */
    const val PERM_NOT_OWNER            = "perm.not_resource_owner"
    const val PERM_FEATURE_GATE         = "perm.feature_gate"

    // ── Resource ──────────────────────────────────────────────────────────────
    const val RES_NOT_FOUND             = "resource.not_found"
    const val RES_CONFLICT              = "resource.conflict"
    const val RES_LIMIT_REACHED         = "resource.limit_reached"
    const val RES_GONE                  = "resource.gone"

    // ── Validation ────────────────────────────────────────────────────────────
    const val VAL_REQUIRED_FIELD        = "validation.required_field"
    const val VAL_INVALID_FORMAT        = "validation.invalid_format"
    const val VAL_OUT_OF_RANGE          = "validation.out_of_range"
    const val VAL_TOO_LONG              = "validation.too_long"
    const val VAL_TOO_SHORT             = "validation.too_short"
    const val VAL_DUPLICATE             = "validation.duplicate"

    // ── Request ───────────────────────────────────────────────────────────────
    const val REQ_RATE_LIMITED          = "request.rate_limited"
    const val REQ_BODY_USER_ID_FORBIDDEN = "request.body_user_id_forbidden"
    const val REQ_VERSION_TOO_OLD       = "request.version_too_old"
    const val REQ_IDEMPOTENCY_REPLAY    = "request.idempotency_replay"

    // ── Server ────────────────────────────────────────────────────────────────
    const val SERVER_INTERNAL           = "server.internal"
    const val SERVER_DEPENDENCY_DOWN    = "server.dependency_down"
    const val SERVER_UNREADY            = "server.unready"

    // ── Business ──────────────────────────────────────────────────────────────
    const val CART_OUT_OF_STOCK         = "commerce.cart_out_of_stock"
    /**
     * The CART_, ORDER_ and PAYMENT_ names in this group all map to values under the single
     * "commerce." prefix, so the name prefix does not show the wire prefix.
     */
    const val CART_ITEM_REMOVED         = "commerce.cart_item_removed"
    const val ORDER_PAYMENT_FAILED      = "commerce.order_payment_failed"
    const val PAYMENT_3DS_REQUIRED      = "commerce.payment_3ds_required"
    const val PAYMENT_INVALID_METHOD    = "commerce.payment_invalid_method"
    /**
     * The value has no "order" part and is just "commerce.refund_failed", and the next constant is
     * likewise "commerce.gateway_declined".
     */
    const val ORDER_REFUND_FAILED       = "commerce.refund_failed"
    const val ORDER_GATEWAY_DECLINED    = "commerce.gateway_declined"

    // ── Tenant / Multi-tenant ─────────────────────────────────────────────────
    const val PLATFORM_API_KEY_INVALID  = "platform.api_key_invalid"
    const val PLATFORM_TENANT_NOT_FOUND = "platform.tenant_not_found"
    const val PLATFORM_FEATURE_FLAG_OFF = "platform.feature_flag_off"

    // ── Compliance ────────────────────────────────────────────────────────────
    const val COMPLIANCE_DELETION_PENDING = "compliance.deletion_pending"
    const val COMPLIANCE_EXPORT_NOT_READY = "compliance.export_not_ready"
}
