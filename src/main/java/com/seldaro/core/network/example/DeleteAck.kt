/*
 * Holds one status string; decoding input lacking that field uses the declared default.
 */
package com.seldaro.core.network.example

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAck(val status: String = "")
