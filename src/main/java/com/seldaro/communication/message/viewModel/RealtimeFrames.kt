/*
 * Forwards each realtime socket event to the model as its pair's two parts until collection ends.
 */
package com.seldaro.communication.message.viewModel

import com.seldaro.communication.realtime.CommunicationSocket

internal suspend fun collectRealtimeFrames(socket: CommunicationSocket, model: MessageViewModel) {
    socket.events.collect { frame -> model.onRealtimeFrame(frame.first, frame.second) }
}
