/*
 * The Android variant ignores both arguments and always yields null.
 */
package com.seldaro.ai.engine

import io.ktor.client.HttpClient

fun createModelDownloader(
    httpClient: HttpClient,
    modelDirectory: String,
): Any? = null
