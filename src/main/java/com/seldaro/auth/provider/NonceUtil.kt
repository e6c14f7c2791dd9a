package com.seldaro.auth.provider

import com.seldaro.core.security.Hashing
import com.seldaro.core.security.TokenMint

/**
 * Generates a random hex nonce (32 bytes) for use with providers that require nonce
 * validation (e.g. Google Sign-In).
 *
 * Usage (Google — raw nonce vs SHA-256 hash are DIFFERENT values):
 * ```kotlin
 * val rawNonce   = generateSignInNonce()
 * val hashedNonce = sha256Hex(rawNonce)     // send this to Google
 * val idToken    = /* CredentialManager / Google Sign-In with hashedNonce */
 * authManager.signInWithProvider("google", mapOf("idToken" to idToken, "nonce" to rawNonce))
 * ```
 *
 * The raw nonce (not its hash) is what must be passed to the provider params.
 */
fun generateSignInNonce(): String = TokenMint.hex(32)

/**
 * SHA-256 hex-encoded hash of [input] — used to hash the raw nonce before passing it to
 * the sign-in SDK.
 */
fun sha256Hex(input: String): String = Hashing.sha256Hex(input)
