package com.seldaro.ai.packs

/**
 * Receives registration and removal of domain packs.
 */
interface PackToolHost {
    /**
     * Takes the whole manifest, while removal needs only the pack id.
     */
    fun registerPack(manifest: DomainPackManifest)
    fun unregisterPack(packId: String)
}
