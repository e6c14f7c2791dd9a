/*
 * String constants naming the kinds of message content; text messages built by MessageHandler use
 * TEXT.
 */
package com.seldaro.communication.message.model

object MessageContentType {
    const val TEXT = "TEXT"
    const val IMAGE = "IMAGE"
    const val VIDEO = "VIDEO"
    const val AUDIO = "AUDIO"
    const val FILE = "FILE"
    const val LOCATION = "LOCATION"
    const val CONTACT = "CONTACT"
}
