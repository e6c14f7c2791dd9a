/*
 * Lifecycle states each component reports in ServerHealthSnapshot.
 */
package com.seldaro.ai.platform

enum class ServerState {
    Unavailable,
    Starting,
    Running,
    Failed,
}
