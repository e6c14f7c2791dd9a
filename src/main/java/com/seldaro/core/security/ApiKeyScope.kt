package com.seldaro.core.security

/** Scope of an API key, read from its prefix (`pk_` publishable, `sk_` secret). */
enum class ApiKeyScope {
    PUBLISHABLE,
    SECRET,
}
