package com.seldaro.ai.training.remote

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Copies each chunk into the output buffer at the running offset, refusing
 *  more bytes than the expected length. */
internal class ExactCopyCollector(
  private val offset: Ref.IntRef,
  private val length: Long,
  private val out: ByteArray,
) : FlowCollector<ByteArray> {
  override suspend fun emit(value: ByteArray) {
    // Checked before copying, so an oversized chunk leaves both out and the offset unchanged.
    if (offset.element + value.size > length)
      throw RemoteTrainingController.lengthMismatch(length, offset.element.toLong() + value.size)
    value.copyInto(out, offset.element)
    // The offset advances only after a successful copy.
    offset.element += value.size
  }
}
