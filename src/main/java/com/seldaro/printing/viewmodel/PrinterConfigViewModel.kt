/*
 * Holds one business's printer settings and drives printer discovery, connection and a test print.
 * The config and the discovered-device list are kept in SeldaroSavedState under keys "config" and
 * "discoveredDevices". The discovery flag and save error are plain flows, and the connection
 * status comes straight from the shared PrinterHandler. Each update method emits a changed copy of
 * the current config, but only saveConfig and connectPrinter write it to the repository. Call
 * loadConfig to replace the default PrinterConfig with the stored one.
 */
package com.seldaro.printing.viewmodel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.state.SeldaroSavedState
import com.seldaro.printing.handler.PrinterHandler
import com.seldaro.printing.model.PrinterConfig
import com.seldaro.printing.model.PrinterDevice
import com.seldaro.printing.model.PrinterStatus
import com.seldaro.printing.protocol.escpos.EscPosBuilder
import com.seldaro.printing.repository.PrinterConfigRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

class PrinterConfigViewModel(
    private val businessId : String,
    savedState             : SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {

    private val repository     = PrinterConfigRepository.shared()
    private val printerHandler = PrinterHandler.shared()

    private val _config = savedState.asMutableStateFlow(
        key          = "config",
        serializer   = PrinterConfig.serializer(),
        initial      = PrinterConfig(),
    )
    val config = _config.asStateFlow()

    private val _discoveredDevices = savedState.asMutableStateFlow(
        key          = "discoveredDevices",
        serializer   = ListSerializer(PrinterDevice.serializer()),
        initial      = emptyList(),
    )
    val discoveredDevices = _discoveredDevices.asStateFlow()

    /**
     * Not saved, so a new instance always starts with discovery shown as off.
     */
    private val _isDiscovering = MutableStateFlow(false)
    val isDiscovering = _isDiscovering.asStateFlow()

    val connectionStatus: StateFlow<PrinterStatus> = printerHandler.status

    private val _saveError = MutableStateFlow<String?>(null)
    val saveError = _saveError.asStateFlow()

    fun clearSaveError() {
        _saveError.value = null
    }

    fun loadConfig() {
        // When the repository returns null, the current config stays as it is.
        repository.getConfig(businessId)?.let { saved ->
            scope.launch { _config.emit(saved) }
        }
    }

    fun saveConfig() {
        try {
            _saveError.value = null
            repository.saveConfig(businessId, _config.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other errors become a message for the UI; the fixed text is used only when the
            // exception has no message.
            _saveError.value = e.message ?: "Failed to save printer settings."
        }
    }

    fun updatePaperSize(size: String) {
        scope.launch { _config.emit(_config.value.copy(paperSize = size).preserveBase(_config.value)) }
    }

    fun updateAutoPrintOnSale(enabled: Boolean) {
        scope.launch { _config.emit(_config.value.copy(autoPrintOnSale = enabled).preserveBase(_config.value)) }
    }

    fun updateAutoPrintOnInvoice(enabled: Boolean) {
        scope.launch { _config.emit(_config.value.copy(autoPrintOnInvoice = enabled).preserveBase(_config.value)) }
    }

    fun updatePrintCopies(copies: Int) {
        // The copy count is clamped, so 0 becomes 1 and 9 becomes 5.
        scope.launch { _config.emit(_config.value.copy(printCopies = copies.coerceIn(1, 5)).preserveBase(_config.value)) }
    }

    fun startDiscovery() {
        _isDiscovering.value  = true
        // Clearing the list first means devices from an earlier scan are not shown again.
        _discoveredDevices.value = emptyList()
        printerHandler.discoverDevices { device ->
            scope.launch {
                // The list is copied and then emitted, so the flow receives a new list value and
                // the old one is not changed in place.
                val current = _discoveredDevices.value.toMutableList()
                // Devices are de-duplicated by address
                if (current.none { it.address == device.address }) {
                    current.add(device)
                    _discoveredDevices.emit(current)
                }
            }
        }
    }

    fun stopDiscovery() {
        printerHandler.stopDiscovery()
        _isDiscovering.value = false
    }

    fun connectPrinter(device: PrinterDevice) {
        scope.launch {
            printerHandler.connect(device.address)
            // The device is stored in the config after connect returns, and saveConfig then reads
            // this new value, so the saved settings include the chosen device.
            _config.emit(_config.value.copy(
                deviceName     = device.name,
                deviceAddress  = device.address,
                connectionType = device.type,
            ).preserveBase(_config.value))
            saveConfig()
        }
    }

    fun disconnectPrinter() {
        printerHandler.disconnect()
    }

    fun testPrint() {
        // Only the exact string "58mm" gives 32-character separators; any other paper size gives
        // 48.
        val paperWidth = if (_config.value.paperSize == "58mm") 32 else 48
        val bytes = EscPosBuilder()
            .initialize()
            .alignCenter()
            .bold(true)
            .doubleHeight(true)
            .text("TEST PRINT")
            .newLine()
            .doubleHeight(false)
            .bold(false)
            .separator('=', paperWidth)
            .text("Printer is working correctly")
            .newLine()
            .text("Paper Size: ${_config.value.paperSize}")
            .newLine()
            .separator('=', paperWidth)
            .feedAndCut()
            .build()
        // The bytes are sent straight to the handler, and this call returns nothing to report
        // success or failure.
        printerHandler.printRaw(bytes)
    }
}
