/*
 * Each constant holds the literal text placed before a minted token; the pk_ and sk_ values match
 * the prefixes detectKeyScope recognizes.
 */
package com.seldaro.core.security

/** Platform credential prefixes for issued tokens. */
public enum class TokenPrefix(public val value: String) {
    PK_TEST("pk_test_"),
    PK_LIVE("pk_live_"),
    SK_TEST("sk_test_"),
    SK_LIVE("sk_live_"),
    AI("fai_"),
    COMPUTE("cpu_"),
    STATE("state_"),
    AUTH_CODE("auth_"),
    MAGIC("magic_"),
    OIDC_KID("oidc_"),
    OPERATOR_JWT("op_admin_"),
}
