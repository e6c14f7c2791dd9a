/*
 * Keeps one printer configuration per business as JSON text in the shared UserDefaults store,
 * under a key made of a fixed prefix and the business id. Saving logs and then rethrows any
 * failure. Loading returns null when the stored text is empty or cannot be decoded.
 */
package com.seldaro.printing.repository

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.printing.model.PrinterConfig
import com.seldaro.storage.store.UserDefaults
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class PrinterConfigRepository {
    /**
     * Extra keys in the stored JSON are skipped when decoding, and fields that hold default values
     * are still written.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val keyPrefix = "printer_config_"

    fun saveConfig(businessId: String, config: PrinterConfig) {
        try {
            val jsonStr = json.encodeToString(PrinterConfig.serializer(), config)
            UserDefaults.shared().store("$keyPrefix$businessId", jsonStr)
        } catch (e: Exception) {
            SeldaroLogger.e("PrinterConfigRepo", "Save failed: ${e.message}")
            throw e
        }
    }

    fun getConfig(businessId: String): PrinterConfig? {
        return try {
            val jsonStr = UserDefaults.shared().retrieve("$keyPrefix$businessId")
            if (jsonStr.isNotEmpty()) json.decodeFromString(PrinterConfig.serializer(), jsonStr) else null
        } catch (e: Exception) {
            SeldaroLogger.e("PrinterConfigRepo", "Load failed: ${e.message}")
            null
        }
    }

    // A deleted config is stored as an empty string, which getConfig treats as absent.
    fun deleteConfig(businessId: String) {
        UserDefaults.shared().store("$keyPrefix$businessId", "")
    }

    companion object {
        /**
         * The instance comes from Koin, so a definition must be registered there before this is
         * called.
         */
        fun shared(): PrinterConfigRepository = KoinPlatform.getKoin().get()
    }
}
