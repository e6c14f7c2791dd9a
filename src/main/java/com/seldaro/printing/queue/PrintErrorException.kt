package com.seldaro.printing.queue

import com.seldaro.printing.model.PrintError

/** Wraps a [PrintError] payload so it can flow through [Result] throw paths. */
class PrintErrorException(val error: PrintError) : Exception(error.message)

/** Wraps this error in a [PrintErrorException] for a failed [Result]. */
fun PrintError.toThrowable(): Throwable = PrintErrorException(this)
