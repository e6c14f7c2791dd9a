/*
 * Declares the email marketing network contract: managing subscribers, creating, sending and
 * cancelling campaigns and reading their stats, and maintaining marketing templates. Each of the
 * twelve operations comes in two forms, a callback method whose listener receives a nullable
 * response and a suspend *Async method returning a Result. The callback form can signal failure
 * only as null with no detail, while the Result form can carry the throwable.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.feature.email.network.CancelEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateMarketingTemplateRequest
import com.seldaro.core.feature.email.network.DeleteMarketingTemplateRequest
import com.seldaro.core.feature.email.network.EmailCampaignResponse
import com.seldaro.core.feature.email.network.EmailCampaignStatsResponse
import com.seldaro.core.feature.email.network.EmailCampaignsResponse
import com.seldaro.core.feature.email.network.EmailSubscriberResponse
import com.seldaro.core.feature.email.network.EmailSubscribersResponse
import com.seldaro.core.feature.email.network.MarketingTemplateResponse
import com.seldaro.core.feature.email.network.MarketingTemplatesResponse
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignStatsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailSubscribersRequest
import com.seldaro.core.feature.email.network.RetrieveMarketingTemplatesRequest
import com.seldaro.core.feature.email.network.SendEmailCampaignRequest
import com.seldaro.core.feature.email.network.SubscribeEmailRequest
import com.seldaro.core.feature.email.network.UnsubscribeEmailRequest
import com.seldaro.core.feature.email.network.UpdateMarketingTemplateRequest

interface IEmailMarketingNetwork {

    /**
     * Subscribe and unsubscribe both answer with a single EmailSubscriberResponse, while
     * retrieveSubscribers answers with the plural EmailSubscribersResponse.
     */
    fun subscribe(request: SubscribeEmailRequest, onResult: (EmailSubscriberResponse?) -> Unit)

    fun unsubscribe(request: UnsubscribeEmailRequest, onResult: (EmailSubscriberResponse?) -> Unit)

    fun retrieveSubscribers(request: RetrieveEmailSubscribersRequest, onResult: (EmailSubscribersResponse?) -> Unit)

    /**
     * Create, send and cancel all answer with the same EmailCampaignResponse type, so the response
     * type alone does not tell which action produced it.
     */
    fun createCampaign(request: CreateEmailCampaignRequest, onResult: (EmailCampaignResponse?) -> Unit)

    fun sendCampaign(request: SendEmailCampaignRequest, onResult: (EmailCampaignResponse?) -> Unit)

    fun cancelCampaign(request: CancelEmailCampaignRequest, onResult: (EmailCampaignResponse?) -> Unit)

    fun retrieveCampaigns(request: RetrieveEmailCampaignsRequest, onResult: (EmailCampaignsResponse?) -> Unit)

    fun getCampaignStats(request: RetrieveEmailCampaignStatsRequest, onResult: (EmailCampaignStatsResponse?) -> Unit)

    /**
     * These template methods take marketing template request types. They are therefore separate
     * overloads from IEmailNetwork's transactional template methods, even where the names match.
     */
    fun createTemplate(request: CreateMarketingTemplateRequest, onResult: (MarketingTemplateResponse?) -> Unit)

    fun updateTemplate(request: UpdateMarketingTemplateRequest, onResult: (MarketingTemplateResponse?) -> Unit)

    fun deleteTemplate(request: DeleteMarketingTemplateRequest, onResult: (MarketingTemplateResponse?) -> Unit)

    fun retrieveTemplates(request: RetrieveMarketingTemplatesRequest, onResult: (MarketingTemplatesResponse?) -> Unit)

    /**
     * The suspend forms are listed in a different order from the callback forms. Each one pairs
     * with the callback of the same base name and request type.
     */
    suspend fun createTemplateAsync(request: CreateMarketingTemplateRequest): Result<MarketingTemplateResponse>

    suspend fun updateTemplateAsync(request: UpdateMarketingTemplateRequest): Result<MarketingTemplateResponse>

    suspend fun retrieveTemplatesAsync(request: RetrieveMarketingTemplatesRequest): Result<MarketingTemplatesResponse>

    suspend fun deleteTemplateAsync(request: DeleteMarketingTemplateRequest): Result<MarketingTemplateResponse>

    suspend fun createCampaignAsync(request: CreateEmailCampaignRequest): Result<EmailCampaignResponse>

    suspend fun sendCampaignAsync(request: SendEmailCampaignRequest): Result<EmailCampaignResponse>

    suspend fun retrieveCampaignsAsync(request: RetrieveEmailCampaignsRequest): Result<EmailCampaignsResponse>

    suspend fun cancelCampaignAsync(request: CancelEmailCampaignRequest): Result<EmailCampaignResponse>

    /**
     * Unlike the callback getCampaignStats, which requires a request, this form's request
     * parameter is nullable, so callers may pass null.
     */
    suspend fun getCampaignStatsAsync(request: RetrieveEmailCampaignStatsRequest?): Result<EmailCampaignStatsResponse>

    suspend fun subscribeAsync(request: SubscribeEmailRequest): Result<EmailSubscriberResponse>

    suspend fun unsubscribeAsync(request: UnsubscribeEmailRequest): Result<EmailSubscriberResponse>

    suspend fun retrieveSubscribersAsync(request: RetrieveEmailSubscribersRequest): Result<EmailSubscribersResponse>
}
