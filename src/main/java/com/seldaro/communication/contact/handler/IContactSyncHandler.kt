/*
 * Declares the two members a contact-sync handler exposes: its state repository and its network
 * client.
 */
package com.seldaro.communication.contact.handler

import com.seldaro.communication.contact.network.ContactSyncNetwork
import com.seldaro.communication.contact.repository.ContactSyncRepository

interface IContactSyncHandler {
    val repository: ContactSyncRepository
    val network: ContactSyncNetwork
}
