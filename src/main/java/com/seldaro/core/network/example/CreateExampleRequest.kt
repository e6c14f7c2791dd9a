/*
 * Pairs a label string with an integer value for kotlinx serialization.
 */
package com.seldaro.core.network.example

import kotlinx.serialization.Serializable

@Serializable
data class CreateExampleRequest(val label: String, val value: Int)
