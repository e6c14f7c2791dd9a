/*
 * Exposes the shared AppJson Json instance as this package's single decoder.
 */
package com.seldaro.commerce.feature

import com.seldaro.core.network.AppJson

import kotlinx.serialization.json.Json

val jsonDecoder: Json = AppJson.json
