/*
 * Holds the compute API base path and three API-key route suffixes as constants.
 */
package com.seldaro.compute.feature.apiKey.event

object ComputeApiKeyEvent {

  const val api = "/api/compute"
  const val createApiKey = "/api-keys/create"
  const val listApiKeys = "/api-keys/list"
  const val revokeApiKey = "/api-keys/revoke"

}
