/*
 * Lists the app kinds AppConfig.appType can take; AppConfig defaults to E_COMMERCE.
 */
package com.seldaro.core.app

enum class AppType {
  CUSTOMER,
  E_COMMERCE,
  BUSINESS,
  FRIENDLY,
  MARKETPLACE
}
