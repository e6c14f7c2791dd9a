/*
 * Holds mutable app-wide configuration: branding, currency, tenant identity, and app and platform
 * type. Each instance creates its own coroutine scope once, and shared() fetches the instance
 * registered in the Koin root scope.
 */
package com.seldaro.core.app

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

open class AppConfig {
  var business: Any? = null

  open val version: String = "0.0.41"
  protected val decoder: Json = AppJson.json

  // Runtime scope for async operations
  val scope: CoroutineScope = SeldaroScope.create()

  open var appName: String = ""
  open var tagline: String = "Your All-in-One Commerce Platform"
  open var logoUrl: String = ""
  var currencySymbol: String = ""
  val countryCode: String = "IN"
  var currency: String = ""

  var businessId: String = ""

  open var appType: AppType = AppType.E_COMMERCE
  var platformType: PlatformType = PlatformType.Mobile
  var platform: PlatformType = PlatformType.Android
  var domainUrl: String = "https://platform.example"

  /**
   * Clears only the tenant fields; branding, currency and platform settings keep their values.
   */
  fun clearTenantState() {
    business = null
    businessId = ""
  }

  companion object {
    fun shared(): AppConfig {
      // Fails if Koin has not been started or if no AppConfig is registered in its root scope.
      return KoinPlatform.getKoin().scopeRegistry.rootScope.get(AppConfig::class, null, null)
    }
  }
}
