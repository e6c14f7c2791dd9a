/*
 * Checks ComputeApiKeyViewModel against canned replies: createKey returns the server's raw apiKey
 * and keeps it in lastCreatedKeyRaw, listKeys fills allKeys, and revokeKey marks only the revoked
 * key in the stored list.
 */
package com.seldaro.compute.feature.apiKey

import com.seldaro.compute.ComputeTestServer
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyRequest
import com.seldaro.compute.feature.apiKey.model.ListApiKeysRequest
import com.seldaro.compute.feature.apiKey.model.RevokeApiKeyRequest
import com.seldaro.compute.feature.apiKey.viewModel.ComputeApiKeyViewModel
import com.seldaro.core.di.SeldaroKoin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ComputeApiKeyViewModelTest {

    @Test
    fun createListAndRevokeKeys() = ComputeTestServer { k, _ ->
        when (k) {
            "POST /api/compute/api-keys/create" -> """{"status":"SUCCESS","apiKey":"sk_raw"}"""
            "POST /api/compute/api-keys/list" -> """{"status":"SUCCESS","payload":[{"keyId":"k1"},{"keyId":"k2"}]}"""
            "POST /api/compute/api-keys/revoke" -> """{"status":"SUCCESS"}"""
            else -> null
        }
    }.use {
        val vm: ComputeApiKeyViewModel = SeldaroKoin.get()
        assertEquals("sk_raw", awaitCallback<String?> { vm.createKey(CreateApiKeyRequest(name = "ci"), it) })
        assertEquals("sk_raw", vm.lastCreatedKeyRaw.awaitValue { it != null })
        assertTrue(awaitCallback { vm.listKeys(ListApiKeysRequest(), it) })
        // Both listed keys must be stored before the revoke.
        vm.allKeys.awaitValue { it.size == 2 }
        assertTrue(awaitCallback { vm.revokeKey(RevokeApiKeyRequest("k2"), it) })
        // Only k2, the second entry, turns revoked, and k1 stays false. The revoke reply carries
        // no payload, so the change has to be made in the stored list by key id.
        assertEquals(listOf(false, true), vm.allKeys.awaitValue { it[1].isRevoked }.map { it.isRevoked })
    }
}
