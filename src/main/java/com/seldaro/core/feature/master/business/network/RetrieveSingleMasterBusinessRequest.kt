/*
 * Request body naming one business by id and number, with number written under the JSON key
 * "Number".
 */
package com.seldaro.core.feature.master.business.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSingleMasterBusinessRequest(
    val id: String = "",
    @SerialName("Number")
    val number: Long = 0L
)
