package com.seldaro.auth.provider

/**
 * Both calls default params to an empty map, so each provider checks for the keys it requires.
 */
interface AuthProviderHandler {
    val id: String
    val displayName: String
    
    fun isAvailable(): Boolean

    /**
     * @param params Provider-specific sign-in payload from the host app UI.
     */
    suspend fun signIn(params: Map<String, String> = emptyMap()): Result<AuthResult>
    
    /**
     * @param params Provider-specific signup payload from the host app UI.
     */
    suspend fun signUp(params: Map<String, String> = emptyMap()): Result<AuthResult>
}
