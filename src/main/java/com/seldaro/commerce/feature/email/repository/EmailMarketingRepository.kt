/*
 * Keeps email marketing state in memory as five MutableStateFlows: the current template and
 * campaign, plus lists of templates, campaigns and subscribers. Each is exposed read-only through
 * the interface. Writers push whole replacement values through the emit functions, collectors see
 * the latest value, and clear() returns every flow to its starting default.
 */
package com.seldaro.commerce.feature.email.repository

import com.seldaro.core.feature.email.model.EmailCampaign
import com.seldaro.core.feature.email.model.EmailSubscriber
import com.seldaro.core.feature.email.model.MarketingEmailTemplate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// -----------------------------------------------------------------------------
// EmailMarketingRepository
// In-memory StateFlow implementation of IEmailMarketingRepository.
// -----------------------------------------------------------------------------

class EmailMarketingRepository : IEmailMarketingRepository {

    /**
     * Starts from a default MarketingEmailTemplate rather than null, so collectors always get a
     * value at once. StateFlow drops an emitted value equal to the current one, so re-emitting an
     * unchanged template notifies no one.
     */
    private val _template      = MutableStateFlow(MarketingEmailTemplate())
    override val template: StateFlow<MarketingEmailTemplate> = _template
    override suspend fun emitTemplate(value: MarketingEmailTemplate) { _template.emit(value) }

    /**
     * Each emit replaces the whole list, and nothing here adds or removes single items.
     */
    private val _allTemplates  = MutableStateFlow<List<MarketingEmailTemplate>>(mutableListOf())
    override val allTemplates: StateFlow<List<MarketingEmailTemplate>> = _allTemplates
    override suspend fun emitAllTemplates(value: List<MarketingEmailTemplate>) { _allTemplates.emit(value) }

    private val _campaign      = MutableStateFlow(EmailCampaign())
    override val campaign: StateFlow<EmailCampaign> = _campaign
    override suspend fun emitCampaign(value: EmailCampaign) { _campaign.emit(value) }

    private val _allCampaigns  = MutableStateFlow<List<EmailCampaign>>(mutableListOf())
    override val allCampaigns: StateFlow<List<EmailCampaign>> = _allCampaigns
    override suspend fun emitAllCampaigns(value: List<EmailCampaign>) { _allCampaigns.emit(value) }

    private val _allSubscribers = MutableStateFlow<List<EmailSubscriber>>(mutableListOf())
    override val allSubscribers: StateFlow<List<EmailSubscriber>> = _allSubscribers
    override suspend fun emitAllSubscribers(value: List<EmailSubscriber>) { _allSubscribers.emit(value) }

    /**
     * Sets value directly instead of emitting, so it needs no coroutine. It is declared only on
     * this class and not on the interface, so callers holding IEmailMarketingRepository cannot
     * reach it.
     */
    fun clear() {
        _template.value       = MarketingEmailTemplate()
        _allTemplates.value   = mutableListOf()
        _campaign.value       = EmailCampaign()
        _allCampaigns.value   = mutableListOf()
        _allSubscribers.value = mutableListOf()
    }
}
