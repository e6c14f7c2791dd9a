/*
 * Declares an unchecked exception that carries only a message, with no cause.
 */
package com.seldaro.ai.web

class PageFetchException(message: String) : RuntimeException(message)
