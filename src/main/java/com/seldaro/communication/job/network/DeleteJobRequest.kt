/*
 * Serializable request body for deleting a job, sending its id under the key _id.
 */
package com.seldaro.communication.job.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteJobRequest( @SerialName("_id") val id:String = "")
