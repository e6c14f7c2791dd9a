/*
 * Holds the Facebook access token that FacebookProvider.signIn sends as its request body.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class FacebookAuthRequest(val accessToken: String)
