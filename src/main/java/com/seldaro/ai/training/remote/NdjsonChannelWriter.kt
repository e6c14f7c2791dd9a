package com.seldaro.ai.training.remote

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Writes each NDJSON chunk into the request channel, refusing more bytes than
 *  the declared length. */
internal class NdjsonChannelWriter(
  private val written: Ref.LongRef,
  private val ndjson: RemoteTrainingController.StreamedNdjson,
  private val channel: ByteWriteChannel,
) : FlowCollector<ByteArray> {
  override suspend fun emit(value: ByteArray) {
    written.element += value.size
    // The total includes this chunk before the check, so an oversized chunk is rejected whole and
    // none of it reaches the channel.
    if (written.element > ndjson.length) {
      throw RemoteTrainingController.lengthMismatch(ndjson.length, written.element)
    }
    channel.writeFully(value)
  }
}
