/*
 * Serializable record of an id, a label, and an integer value.
 */
package com.seldaro.core.network.example

import kotlinx.serialization.Serializable

@Serializable
data class Example(val id: String, val label: String, val value: Int)
