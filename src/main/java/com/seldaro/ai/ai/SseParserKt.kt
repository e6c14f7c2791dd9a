/*
 * Wraps the channel in a new SseParser and returns its cold flow of events.
 */
@file:JvmName("SseParserKt")

package com.seldaro.ai.ai

import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.flow.Flow

fun parseSseStream(channel: ByteReadChannel): Flow<SseEvent> = SseParser(channel).parseEvents()
