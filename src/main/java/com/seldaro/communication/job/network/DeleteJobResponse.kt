/*
 * Serializable delete-job reply whose defaults let absent status, message or payload fields still
 * decode.
 */
package com.seldaro.communication.job.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteJobResponse(val status:String = "",val message:String = "",val payload:Boolean = false)
