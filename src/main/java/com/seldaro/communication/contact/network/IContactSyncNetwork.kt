/*
 * Suspend contact operations that deliver results through callbacks, which may receive null.
 */
package com.seldaro.communication.contact.network

import com.seldaro.communication.participant.model.Participant

interface IContactSyncNetwork {

    /**
     * Both the request and the delivered response are nullable.
     */
    suspend fun syncContacts(request: ContactSyncRequest?, onResult: (ContactSyncResponse?) -> Unit)
    suspend fun listContacts(onResult: (ListContactsResponse?) -> Unit)
    /**
     * Looks up a participant by user id and phone number with dial code.
     */
    suspend fun findUser(userId: String, mobile: String, dialCode: String, onResult: (Participant?) -> Unit)

}
