/*
 * Declares the email marketing state shared between writers and observers. It has five read-only
 * StateFlows, for the current template and campaign and for the template, campaign and subscriber
 * lists. Each flow is paired with a suspending emit function that replaces its value.
 */
package com.seldaro.commerce.feature.email.repository

import com.seldaro.core.feature.email.model.EmailCampaign
import com.seldaro.core.feature.email.model.EmailSubscriber
import com.seldaro.core.feature.email.model.MarketingEmailTemplate
import kotlinx.coroutines.flow.StateFlow

// -----------------------------------------------------------------------------
// IEmailMarketingRepository
// Contract for reading and emitting email marketing state.
// -----------------------------------------------------------------------------

interface IEmailMarketingRepository {
    val template:             StateFlow<MarketingEmailTemplate>
    val allTemplates:         StateFlow<List<MarketingEmailTemplate>>
    val campaign:             StateFlow<EmailCampaign>
    val allCampaigns:         StateFlow<List<EmailCampaign>>
    val allSubscribers:       StateFlow<List<EmailSubscriber>>

    /**
     * Each emit replaces the whole value of its matching flow above, so any list update means
     * passing a complete new list.
     */
    suspend fun emitTemplate(value: MarketingEmailTemplate)
    suspend fun emitAllTemplates(value: List<MarketingEmailTemplate>)
    suspend fun emitCampaign(value: EmailCampaign)
    suspend fun emitAllCampaigns(value: List<EmailCampaign>)
    suspend fun emitAllSubscribers(value: List<EmailSubscriber>)
}
