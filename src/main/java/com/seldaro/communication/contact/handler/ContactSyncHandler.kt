/*
 * Exposes a contact-sync repository and network through the IContactSyncHandler interface, both
 * fetched once when a handler is built.
 */
package com.seldaro.communication.contact.handler

import com.seldaro.communication.contact.network.ContactSyncNetwork
import com.seldaro.communication.contact.repository.ContactSyncRepository
import com.seldaro.core.di.SeldaroKoin

class ContactSyncHandler : IContactSyncHandler {
    /**
     * Resolved from the SeldaroKoin container at construction.
     */
    override val repository: ContactSyncRepository = SeldaroKoin.get()
    override val network: ContactSyncNetwork = ContactSyncNetwork.shared()

    companion object {
        // Delegates to SeldaroKoin, so the container decides whether instances are reused.
        fun shared(): ContactSyncHandler = SeldaroKoin.get()
    }
}
