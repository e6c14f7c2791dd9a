/*
 * Declares the contract for removing a stored job by its identifier.
 */
package com.seldaro.communication.job.handler

interface IJobHandler{
    fun removeJob(id:String)
}
