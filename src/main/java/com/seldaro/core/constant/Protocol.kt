/*
 * URL schemes that SeldaroConfig writes, followed by "://", in front of server hosts.
 */
package com.seldaro.core.constant

enum class Protocol(val value: String) {
    HTTP("http"),
    HTTPS("https"),
    WS(""),
    WSS("")
}
