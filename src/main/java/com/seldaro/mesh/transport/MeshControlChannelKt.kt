/*
 * Convert frame payloads to typed values and typed values into sent frames, both via meshJson.
 */
@file:JvmName("MeshControlChannelKt")

package com.seldaro.mesh.transport

import com.seldaro.mesh.internal.meshJson
import kotlinx.serialization.encodeToString

/**
 * Reified T chooses the serializer.
 */
public inline fun <reified T : Any> MeshFrame.decode(): T = meshJson.decodeFromString<T>(payloadJson)

public inline fun <reified T : Any> MeshControlChannel.sendEvent(event: String, payload: T) {
    send(event, meshJson.encodeToString<T>(payload))
}
