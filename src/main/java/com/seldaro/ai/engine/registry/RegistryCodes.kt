/*
 * Holds the string error codes that registry failures carry, such as the code field of the failed
 * import, promote and remove results that the stub registry returns.
 */
package com.seldaro.ai.engine.registry

/** Stable machine error codes. */
object RegistryCodes {
    /**
     * Callers match these by string equality, so renaming a value breaks any consumer that
     * compares against the old text.
     */
    const val INVALID_ID = "invalid_id"
    const val ID_EXISTS = "id_exists"
    const val FORMAT_UNSUPPORTED = "format_unsupported"
    const val PICKLE_WEIGHTS_REFUSED = "pickle_weights_refused"
    const val REMOTE_CODE_REFUSED = "remote_code_refused"
    const val GGUF_INVALID = "gguf_invalid"
    const val GGUF_TYPE_UNSUPPORTED = "gguf_type_unsupported"
    const val INTEGRITY_MISMATCH = "integrity_mismatch"
    const val INSUFFICIENT_DISK = "insufficient_disk"
    const val IMPORT_FAILED = "import_failed"
    const val PATH_NOT_ALLOWED = "path_not_allowed"
    const val PATH_NOT_FOUND_ON_HOST = "path_not_found_on_host"
    const val MODEL_HASHING = "model_hashing"
    const val MODEL_NOT_FOUND = "model_not_found"
    const val DELETE_FAILED_FILE_IN_USE = "delete_failed_file_in_use"
    const val LICENSE_NOT_ACCEPTED = "license_not_accepted"
    const val FILE_MISSING = "file_missing"
    const val FILE_CHANGED = "file_changed"
    const val BASE_NOT_FOUND = "base_not_found"
    const val BASE_INCOMPLETE = "base_incomplete"
    const val ADAPTER_BASE_MISMATCH = "adapter_base_mismatch"
    const val ADAPTER_BASE_REQUIRED = "adapter_base_required"
    const val SPLIT_INCOMPLETE = "split_incomplete"
    const val SPLIT_INCONSISTENT = "split_inconsistent"
    const val ARCH_UNSUPPORTED = "arch_unsupported"
    const val MLX_DIR_NOT_IMPORTABLE = "mlx_dir_not_importable"
    const val REGISTER_FAILED = "register_failed"
    const val NOT_CHAT_LOADABLE = "not_chat_loadable"
    /**
     * Returned by every mutating operation of the stub registry used on platforms without a local
     * registry.
     */
    const val REGISTRY_UNAVAILABLE = "registry_unavailable"
}
