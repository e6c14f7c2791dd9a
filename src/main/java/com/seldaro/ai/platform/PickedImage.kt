package com.seldaro.ai.platform

/** An image the user picked from their device. */
class PickedImage(val bytes: ByteArray, val mediaType: String)
