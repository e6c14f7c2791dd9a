package com.seldaro.core.security

/**
 * Secure token generation via [SecureRandomBytes] (platform CSPRNG).
 */
public object TokenMint {

    /** @return [SecureRandomBytes.nextBytes] — fresh array per call. */
    public fun raw(byteLen: Int = 32): ByteArray =
        SecureRandomBytes.nextBytes(byteLen)

    /** URL-safe base64 without padding (RFC 4648 §5). */
    public fun base64Url(byteLen: Int = 32): String =
        raw(byteLen).base64UrlNoPad()

    /** Lowercase hexadecimal token. */
    public fun hex(byteLen: Int = 16): String =
        raw(byteLen).toHex()

    /**
     * Prefixed token for API keys and platform credentials.
     *
     * Example: `pk_test_` + 43 chars of base64url.
     */
    public fun prefixed(
        prefix: TokenPrefix,
        byteLen: Int = 32,
        encoding: TokenEncoding = TokenEncoding.BASE64URL,
    ): String {
        // byteLen is random bytes, not suffix length. Here both encodings get the same byteLen, so
        // HEX defaults to 32 bytes, not the 16 used by hex().
        val suffix = when (encoding) {
            TokenEncoding.BASE64URL -> base64Url(byteLen)
            TokenEncoding.HEX -> hex(byteLen)
        }
        // detectKeyScope classifies keys by the leading "pk_" or "sk_" of this string.
        return "${prefix.value}$suffix"
    }

    /**
     * Fingerprint for display in settings — shows the first [displayChars] characters followed by an ellipsis.
     * Strings no longer than [displayChars] are returned unchanged.
     */
    public fun fingerprint(raw: String, displayChars: Int = 12): String {
        if (raw.length <= displayChars) return raw
        // Output is displayChars characters plus one ellipsis character; the default gives 13.
        return "${raw.substring(0, displayChars)}…"
    }
}
