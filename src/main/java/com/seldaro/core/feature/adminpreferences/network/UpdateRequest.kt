/*
 * Serializable wrapper holding one string value, visible only inside this module.
 */
package com.seldaro.core.feature.adminpreferences.network

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateRequest(val value: String)
