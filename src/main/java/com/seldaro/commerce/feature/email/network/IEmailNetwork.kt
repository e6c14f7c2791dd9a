/*
 * Declares the internal transactional email contract implemented by EmailNetwork: sending one
 * email, saving, retrieving and deleting templates, and retrieving delivery logs. Each of the five
 * operations has a callback form with a nullable response and a suspend form returning a Result.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.feature.email.network.DeleteEmailTemplateRequest
import com.seldaro.core.feature.email.network.EmailLogsResponse
import com.seldaro.core.feature.email.network.EmailTemplateResponse
import com.seldaro.core.feature.email.network.EmailTemplatesResponse
import com.seldaro.core.feature.email.network.RetrieveEmailLogsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailTemplatesRequest
import com.seldaro.core.feature.email.network.SaveEmailTemplateRequest
import com.seldaro.core.feature.email.network.SendEmailRequest
import com.seldaro.core.feature.email.network.SendEmailResponse

internal interface IEmailNetwork {

    fun deleteTemplate(request: DeleteEmailTemplateRequest, onResult: (EmailTemplateResponse?) -> Unit)

    fun retrieveLogs(request: RetrieveEmailLogsRequest, onResult: (EmailLogsResponse?) -> Unit)

    fun retrieveTemplates(request: RetrieveEmailTemplatesRequest, onResult: (EmailTemplatesResponse?) -> Unit)

    fun saveTemplate(request: SaveEmailTemplateRequest, onResult: (EmailTemplateResponse?) -> Unit)

    /**
     * In EmailNetwork this callback form blocks the calling thread until it has called back. The
     * other four callback forms return at once and call back later from a background scope.
     */
    fun send(request: SendEmailRequest, onResult: (SendEmailResponse?) -> Unit)

    /**
     * In EmailNetwork, failed Results carry an ApiError. The callback forms reduce that to null.
     */
    suspend fun sendAsync(request: SendEmailRequest): Result<SendEmailResponse>

    suspend fun saveTemplateAsync(request: SaveEmailTemplateRequest): Result<EmailTemplateResponse>

    suspend fun retrieveTemplatesAsync(request: RetrieveEmailTemplatesRequest): Result<EmailTemplatesResponse>

    suspend fun deleteTemplateAsync(request: DeleteEmailTemplateRequest): Result<EmailTemplateResponse>

    suspend fun retrieveLogsAsync(request: RetrieveEmailLogsRequest): Result<EmailLogsResponse>
}
