/*
 * Lists the chat kinds, each carrying a string value equal to its name.
 */
package com.seldaro.communication.config

enum class ChatContext(val value: String) {
    PEER("PEER"),
    SUPPORT("SUPPORT"),
    BUSINESS("BUSINESS"),
    GROUP("GROUP"),
    CHANNEL("CHANNEL"),
}
