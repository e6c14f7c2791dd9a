package com.seldaro.core.security

/** Random bytes from the platform CSPRNG (JVM `SecureRandom`). */
public object SecureRandomBytes {

    /**
     * @return fresh random bytes on every call — never a shared `ByteArray` instance.
     */
    public fun nextBytes(size: Int): ByteArray {
        require(size >= 0) { "size must be >= 0, got $size" }
        // Zero returns an empty array without calling the platform generator.
        if (size == 0) return ByteArray(0)
        return platformSecureRandomBytes(size)
    }
}
