package com.seldaro.core.security

/** Encoding for the random portion of a prefixed token. */
public enum class TokenEncoding {
    /**
     * For the same byte count this is shorter: 32 bytes give 43 characters, against 64 in hex.
     */
    BASE64URL,
    HEX,
}
