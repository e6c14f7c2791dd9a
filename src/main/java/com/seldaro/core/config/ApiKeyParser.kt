package com.seldaro.core.config

/**
 * Parses API keys to extract metadata.
 *
 * A key starting with `pk_` is a public key; a key containing `_test_`
 * is a test key.
 *
 * Examples:
 *   - `pk_test_abc123...` -> public key, test
 */
internal object ApiKeyParser {

	data class ApiKeyInfo(
		val isTest: Boolean,
		val isPublic: Boolean,
		val raw: String
	)

	fun parse(key: String): ApiKeyInfo {
		/**
		 * Blank or whitespace-only keys throw IllegalArgumentException.
		 */
		require(key.isNotBlank()) { "API key must not be blank" }

		val isPublic = key.startsWith("pk_")
		/**
		 * Matched anywhere in the key, independent of the `pk_` check, so a non-public key can be
		 * a test key.
		 */
		val isTest = "_test_" in key

		return ApiKeyInfo(
			isTest = isTest,
			isPublic = isPublic,
			raw = key
		)
	}
}
