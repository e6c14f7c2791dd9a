package com.seldaro.ai.agent

import kotlinx.serialization.json.JsonObject

/**
 * Order-insensitive digest of a call's arguments. Entries are sorted by name, each rendered as
 * `name=length:hash` of the value's JSON text, joined with `&`, and the joined text's hash is
 * returned as 8 zero-padded hex digits.
 */
fun argDigest(arguments: JsonObject): String = arguments.entries
    .sortedBy { (name) -> name }
    .joinToString("&") { (name, value) ->
        val text = value.toString()
        "$name=${text.length}:${text.hashCode()}"
    }
    .hashCode()
    .toUInt()
    .toString(16)
    .padStart(8, '0')
