/*
 * Holds the navigation route strings for the chat screens as compile-time constants, all nested
 * under the chat/ prefix and ending with a slash.
 */
package com.seldaro.communication.navigation.route

/**
 * The private constructor blocks instances, so routes are read only through the companion
 * constants.
 */
class CommunicationNavRoute private constructor() {
    companion object {
        const val root: String = "chat/"
        const val conversations: String = "chat/conversations/"
        const val conversationDetails: String = "chat/conversations/details/"
        const val selectParticipant: String = "chat/conversations/participants/"
        const val createContact: String = "chat/conversations/create-contact/"
        const val contacts: String = "chat/contacts/"
        const val calls: String = "chat/calls/"
        const val incomingCall: String = "chat/incoming-call/"
        const val inCall: String = "chat/in-call/"
    }
}
