/*
 * Defines the typed failures of the printing SDK as a sealed tree with five families: Transport,
 * Hardware, Printer, Encoding and Queue. Each concrete case passes a fixed message and a
 * recoverable flag through its family constructor to the root. A caller can therefore match
 * exhaustively with when, and decide whether to retry by reading recoverable. Singleton cases are
 * data objects with no detail. Cases with detail are data classes whose fields are built into the
 * message text.
 */
package com.seldaro.printing.model

/**
 * Typed errors surfaced by the printing SDK.
 */
sealed class PrintError(open val message: String, open val recoverable: Boolean) {

    // -------------------------------------------------------------------------
    // Transport-level errors
    // -------------------------------------------------------------------------

    sealed class Transport(message: String, recoverable: Boolean) : PrintError(message, recoverable) {
        /**
         * This is the only Transport case with recoverable false. The message joins both fields,
         * so platform "web" and transport "Serial" gives "Serial not supported on web".
         */
        data class UnsupportedOnPlatform(val platform: String, val transport: String) :
            Transport("$transport not supported on $platform", recoverable = false)

        /**
         * Data objects carry no state, so every Timeout equals every other Timeout. These three
         * fixed transport cases are all recoverable.
         */
        data object Timeout : Transport("Printer did not respond in time", recoverable = true)
        data object Disconnected : Transport("Printer disconnected mid-job", recoverable = true)
        data object NotConnected : Transport("Printer is not connected", recoverable = true)
        /**
         * cause is a plain String, so only text reaches the message and no exception object is
         * kept.
         */
        data class IoFailure(val cause: String) : Transport("I/O failure: $cause", recoverable = true)
        /**
         * The permission name is put into the message as given, with no checking or mapping.
         */
        data class Permission(val name: String) : Transport("Permission denied: $name", recoverable = true)
    }

    // -------------------------------------------------------------------------
    // Platform / hardware errors
    // -------------------------------------------------------------------------

    sealed class Hardware(message: String, recoverable: Boolean) : PrintError(message, recoverable) {
        /**
         * Marked recoverable, unlike MfiNotLicensed below, which has recoverable false for the
         * same device family of errors.
         */
        data class BluetoothDisabled(val platform: String) :
            Hardware("Bluetooth is disabled on $platform", recoverable = true)

        /**
         * The two literals are joined with +, so the message ends in advice for the user. Because
         * recoverable is false, a caller that follows the flag will not retry this device.
         */
        data class MfiNotLicensed(val deviceId: String) :
            Hardware(
                message = "iOS cannot connect to Classic-Bluetooth printer $deviceId because it is not " +
                    "MFi-licensed. Use an MFi-certified printer or a BLE-GATT printer.",
                recoverable = false,
            )

        /**
         * Recoverable, so a caller that follows the flag may try again after access is granted.
         */
        data class WebUsbNotGranted(val device: String) :
            Hardware("WebUSB access not granted for $device", recoverable = true)
    }

    // -------------------------------------------------------------------------
    // Printer firmware / spooled state errors
    // -------------------------------------------------------------------------

    sealed class Printer(message: String, recoverable: Boolean) : PrintError(message, recoverable) {
        /**
         * The four fixed printer states are data objects and all are recoverable.
         */
        data object OutOfPaper : Printer("Printer is out of paper", recoverable = true)
        data object CoverOpen : Printer("Printer cover is open", recoverable = true)
        data object Offline : Printer("Printer is offline", recoverable = true)
        data object PaperJam : Printer("Paper jam detected", recoverable = true)
        /**
         * Both fields appear in the message, so Other(3, "head hot") gives "Printer error 3: head
         * hot". This case is recoverable too.
         */
        data class Other(val code: Int, val description: String) :
            Printer("Printer error $code: $description", recoverable = true)
    }

    // -------------------------------------------------------------------------
    // Encoding errors — content non-renderable on the target printer/codepage
    // -------------------------------------------------------------------------

    sealed class Encoding(message: String, recoverable: Boolean) : PrintError(message, recoverable) {
        /** Character cannot be encoded. */
        data class CharacterNotEncodable(val char: Char) :
            Encoding("Character '$char' (U+${char.code.toString(16).uppercase()}) is not encodable", recoverable = false)

        /** Document exceeds the maximum size. */
        data class DocumentTooLarge(val size: Int, val max: Int) :
            Encoding("Document size $size exceeds max $max bytes", recoverable = false)

        /** No font is installed for the script. */
        data class FontUnavailable(val script: String) :
            Encoding("No font installed for script: $script", recoverable = false)

        /** Requested codepage is not supported. */
        data class UnsupportedCodepage(val codepage: String) :
            Encoding("Codepage $codepage is not supported", recoverable = false)
    }

    // -------------------------------------------------------------------------
    // Queue / storage errors
    // -------------------------------------------------------------------------

    sealed class Queue(message: String, recoverable: Boolean) : PrintError(message, recoverable) {
        data object QueueFull : Queue("Print queue is full", recoverable = true)
        /**
         * DuplicateJob is the only Queue case with recoverable false. The jobId appears verbatim
         * in the message.
         */
        data class DuplicateJob(val jobId: String) : Queue("Duplicate print job: $jobId", recoverable = false)
        /**
         * As with Transport.IoFailure, cause is kept only as text inside the message.
         */
        data class StorageFailure(val cause: String) : Queue("Print job storage failure: $cause", recoverable = true)
    }
}
