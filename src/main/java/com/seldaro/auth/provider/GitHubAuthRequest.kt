/*
 * Wraps a GitHub access token in a serializable request body.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class GitHubAuthRequest(val accessToken: String)
