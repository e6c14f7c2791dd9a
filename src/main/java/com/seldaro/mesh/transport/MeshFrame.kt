package com.seldaro.mesh.transport

/** A frame: the `event` name and its JSON payload. */
public data class MeshFrame(val event: String, val payloadJson: String)
