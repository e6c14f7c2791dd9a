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
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Every operation is fire-and-forget: it launches a coroutine and returns at once, and the result
 * arrives only through onResult.
 */
public class EmailMarketingNetwork: IEmailMarketingNetwork {

  public companion object {
    private const val TAG = "EmailMarketingNetwork"

    // Resolves the shared instance from the root Koin scope.
    public fun shared(): EmailMarketingNetwork = KoinPlatform.getKoin().get<EmailMarketingNetwork>()
  }

  /**
   * Uses the shared AppJson configuration rather than a separately built Json, so decoding follows
   * the same settings as the rest of the app.
   */
  internal val json: Json = AppJson.json

  // Each call runs on its own supervised job so one failure does not cancel the others.
  private val scope = CoroutineScope(
    SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
  )

  override fun createTemplate(
    request: CreateMarketingTemplateRequest,
    onResult: (MarketingTemplateResponse) -> Unit
  ) {
    // The caller's thread is never blocked. The body starts on Dispatchers.Default, and an
    // exception that escapes goes to the logging handler rather than back to the caller.
    scope.launch {
      // This three-argument call resolves to a separate function that takes the callback first,
      // not to this two-argument override, so it does not recurse. this@EmailMarketingNetwork is
      // needed because inside launch a bare this is the CoroutineScope.
      createTemplate(onResult, this@EmailMarketingNetwork, request)
    }
  }

  override fun updateTemplate(
    request: UpdateMarketingTemplateRequest,
    onResult: (MarketingTemplateResponse) -> Unit
  ) {
    scope.launch {
      updateTemplate(onResult, this@EmailMarketingNetwork, request)
    }
  }

  override fun retrieveTemplates(
    request: RetrieveMarketingTemplatesRequest,
    onResult: (MarketingTemplatesResponse) -> Unit
  ) {
    scope.launch {
      retrieveTemplates(onResult, this@EmailMarketingNetwork, request)
    }
  }

  override fun deleteTemplate(
    request: DeleteMarketingTemplateRequest,
    onResult: (MarketingTemplateResponse) -> Unit
  ) {
    scope.launch {
      deleteTemplate(onResult, this@EmailMarketingNetwork, request)
    }
  }

  override fun createCampaign(
    request: CreateEmailCampaignRequest,
    onResult: (EmailCampaignResponse) -> Unit
  ) {
    // Every override below repeats the createTemplate pattern: one launch per call, delegating to
    // the matching three-argument function.
    scope.launch {
      createCampaign(onResult, this@EmailMarketingNetwork, request)
    }
  }

  override fun sendCampaign(
    request: SendEmailCampaignRequest,
    onResult: (EmailCampaignResponse) -> Unit
  ) {
    scope.launch {
      sendCampaign(onResult, this@EmailMarketingNetwork, request)
    }
  }

  override fun retrieveCampaigns(
    request: RetrieveEmailCampaignsRequest,
    onResult: (EmailCampaignsResponse) -> Unit
  ) {
    scope.launch {
      retrieveCampaigns(onResult, this@EmailMarketingNetwork, request)
    }
  }

  override fun cancelCampaign(
    request: CancelEmailCampaignRequest,
    onResult: (EmailCampaignResponse) -> Unit
  ) {
    scope.launch {
      cancelCampaign(onResult, this@EmailMarketingNetwork, request)
    }
  }

  override fun getCampaignStats(
    request: RetrieveEmailCampaignStatsRequest,
    onResult: (EmailCampaignStatsResponse) -> Unit
  ) {
    scope.launch {
      getCampaignStats(onResult, this@EmailMarketingNetwork, request)
    }
  }

  override fun subscribe(
    request: SubscribeEmailRequest,
    onResult: (EmailSubscriberResponse) -> Unit
  ) {
    scope.launch {
      subscribe(onResult, this@EmailMarketingNetwork, request)
    }
  }

  override fun unsubscribe(
    request: UnsubscribeEmailRequest,
    onResult: (EmailSubscriberResponse) -> Unit
  ) {
    scope.launch {
      unsubscribe(onResult, this@EmailMarketingNetwork, request)
    }
  }

  override fun retrieveSubscribers(
    request: RetrieveEmailSubscribersRequest,
    onResult: (EmailSubscribersResponse) -> Unit
  ) {
    scope.launch {
      retrieveSubscribers(onResult, this@EmailMarketingNetwork, request)
    }
  }
}
