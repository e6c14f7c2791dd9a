package com.seldaro.communication.message.model

import com.seldaro.communication.realtime.ChatTime
import com.seldaro.core.feature.chat.message.model.Message

object MessageOrdering {
    // Descending by server message id, then by creation time, then by id.
    val newestFirst: Comparator<Message> = Comparator { a, b ->
        if (a.messageId != b.messageId) return@Comparator b.messageId.compareTo(a.messageId)
        // Arguments are swapped to keep the order descending.
        val byTime = ChatTime.compare(b.createdAt, a.createdAt)
        if (byTime != 0) byTime else b.id.compareTo(a.id)
    }

    /**
     * Ascending by messageId, then id. Unlike newestFirst, it never consults createdAt.
     */
    val serverCursorOrder = compareBy<Message> { it.messageId }
        .thenBy { it.id }
}
