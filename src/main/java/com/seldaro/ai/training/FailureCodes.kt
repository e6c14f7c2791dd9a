/*
 * Maps each training-failure code string to one FailureCodeInfo record holding its retry policy,
 * remedy text, severity and optional HTTP status, and turns codes into persisted JobFailure
 * values. The constants name the codes, entries builds one record per code, and ALL indexes those
 * records by code when the object initializes. info is the single lookup that remedy, retryable
 * and failure all go through, so an unknown code gets the same with-checkpoint fallback
 * everywhere. failure combines the policy answer with whether a checkpoint exists.
 * isExportRetryable and retryActionFor pick a phase retry action from the code's prefix or exact
 * value.
 */
package com.seldaro.ai.training

/**
 * Policy table for failure codes: each code's retry policy, remedy,
 * severity and HTTP status. Retryability is *policy*:
 * `integrity_mismatch` is never retried, and
 * `supervisor_lost`/`owner_shutdown`/`signal_stop` resume automatically
 * when the app or `seldaro serve` starts.
 */
object FailureCodes {

    // --- Provisioning ---
    const val UNSUPPORTED_HOST = "unsupported_host"
    /**
     * Policy NO in entries: the remedy asks for a driver update or another wheel profile, which
     * repeating the same job cannot supply.
     */
    const val ACCELERATOR_UNAVAILABLE = "accelerator_unavailable"
    /**
     * Uses NOT_APPLICABLE rather than a retry policy, because the remedy says a provision job is
     * already queued and the training job starts after it.
     */
    const val RUNTIME_NOT_PROVISIONED = "runtime_not_provisioned"
    /**
     * This code and the next four all carry RetryPolicy.YES in entries; their remedies say setup
     * resumes at the failed step, so retrying does not redo finished steps.
     */
    const val DOWNLOAD_FAILED = "download_failed"
    const val PYTHON_INSTALL_FAILED = "python_install_failed"
    const val VENV_CREATE_FAILED = "venv_create_failed"
    const val LOCK_SYNC_FAILED = "lock_sync_failed"
    const val LLAMA_FETCH_FAILED = "llama_fetch_failed"
    /**
     * Kept at RetryPolicy.NO even though a new download is possible: the remedy blames the pinned
     * hash itself, so a repeated download would meet the same mismatch.
     */
    const val INTEGRITY_MISMATCH = "integrity_mismatch"
    /**
     * Policy NO, yet the remedy asks the user to re-run setup by hand; this is a manual step, not
     * an automatic retry.
     */
    const val CUDA_INSTALL_IS_CPU = "cuda_install_is_cpu"
    const val LLAMA_RUNTIME_MISSING = "llama_runtime_missing"
    /**
     * Retryable (YES) because the remedy says the converter environment is rebuilt on the next
     * setup run.
     */
    const val CONVERT_RUNTIME_FAILED = "convert_runtime_failed"
    /**
     * Policy NO: the remedy points at reinstalling or clearing SELDARO_TRAINER_SRC, and a retry
     * would reuse the same bundle.
     */
    const val BUNDLE_CORRUPT = "bundle_corrupt"
    /**
     * A NOT_APPLICABLE failure entry, unlike TRAINING_ROOT_RELOCATED below, which is only a
     * warning.
     */
    const val PATH_TOO_LONG = "path_too_long"
    /**
     * Built with warning(), so it has WARNING severity and no retry policy even though it sits in
     * the Provisioning group rather than the Warnings group.
     */
    const val TRAINING_ROOT_RELOCATED = "training_root_relocated"

    // --- Submit / spec / dataset ---
    const val SPEC_INVALID = "spec_invalid"
    /**
     * RetryPolicy.NO and no httpStatus, unlike SPEC_INVALID, which gets 400; the remedy treats an
     * invalid export.json as an app defect, not as user input to fix.
     */
    const val EXPORT_SPEC_INVALID = "export_spec_invalid"
    /**
     * Maps to HTTP 422 through its entry; the remedy asks for the dataset's listed lines to be
     * fixed and the dataset added again.
     */
    const val DATASET_INVALID = "dataset_invalid"
    const val CHAT_TEMPLATE_MISSING = "chat_template_missing"
    /**
     * No httpStatus is passed for this entry, so it keeps whatever default FailureCodeInfo gives,
     * unlike its neighbours PATH_NOT_ALLOWED (403) and DATASET_HASH_MISMATCH (409).
     */
    const val PATH_NOT_FOUND_ON_HOST = "path_not_found_on_host"
    /**
     * Mapped to HTTP 403; the remedy names the host's training_allowed_roots setting as the way to
     * allow the path.
     */
    const val PATH_NOT_ALLOWED = "path_not_allowed"
    /**
     * Mapped to HTTP 409: the uploaded bytes hash to a different SHA-256 than the one declared.
     */
    const val DATASET_HASH_MISMATCH = "dataset_hash_mismatch"
    /**
     * Mapped to HTTP 404 in entries.
     */
    const val DATASET_NOT_FOUND = "dataset_not_found"
    /**
     * Mapped to HTTP 413; the remedy suggests copying large data with rsync and registering it by
     * path instead of uploading it.
     */
    const val UPLOAD_TOO_LARGE = "upload_too_large"
    /**
     * Has no httpStatus in its entry, although it concerns an upload request.
     */
    const val UPLOAD_HASH_REQUIRED = "upload_hash_required"

    // --- Base resolution ---
    const val BASE_GATED = "base_gated"
    /**
     * RetryPolicy.YES, as for BASE_GATED, because a corrected repo id or revision, or a newly
     * added token, can make the same job succeed.
     */
    const val BASE_NOT_FOUND = "base_not_found"
    /**
     * This code and the next three carry RetryPolicy.NO: the base itself is refused or incomplete,
     * so retrying with the same base cannot succeed.
     */
    const val REMOTE_CODE_REFUSED = "remote_code_refused"
    const val BASE_INCOMPLETE = "base_incomplete"
    const val PICKLE_WEIGHTS_REFUSED = "pickle_weights_refused"
    /**
     * Its "gguf_" prefix would match isExportRetryable's prefix test, so that function excludes
     * this code by name; without that exclusion it would be offered RETRY_EXPORT.
     */
    const val GGUF_NOT_TRAINABLE = "gguf_not_trainable"
    /**
     * Mapped to HTTP 404.
     */
    const val REGISTRY_RECORD_NOT_FOUND = "registry_record_not_found"
    /**
     * Mapped to HTTP 409; the remedy's example is a GGUF record used where merged_hf is needed.
     */
    const val REGISTRY_KIND_MISMATCH = "registry_kind_mismatch"

    // --- Budgets / capabilities / backends ---
    const val INSUFFICIENT_DISK = "insufficient_disk"
    /**
     * Retryable (YES), like INSUFFICIENT_DISK; the remedy says the last checkpoint keeps progress.
     */
    const val DISK_FULL = "disk_full"
    /**
     * RetryPolicy.YES; the remedy lists footprint reductions (QLoRA, smaller batch, shorter
     * max_seq_len) that make a retry worthwhile.
     */
    const val INSUFFICIENT_MEMORY = "insufficient_memory"
    /**
     * RetryPolicy.YES: the GPU lease is held by another job, so the same job can succeed once that
     * holder ends.
     */
    const val GPU_BUSY = "gpu_busy"
    /**
     * This code and the two after it carry RetryPolicy.NO: the host or backend lacks the
     * capability, which retrying does not change.
     */
    const val CAPABILITY_UNMET = "capability_unmet"
    const val BACKEND_UNAVAILABLE = "backend_unavailable"
    const val BACKEND_MISMATCH = "backend_mismatch"

    // --- Runtime / watchdog ---
    const val OOM = "oom"
    /**
     * RetryPolicy.YES; the remedy says to lower memory_limit_bytes or the footprint before
     * resuming.
     */
    const val KILLED_BY_OS = "killed_by_os"
    /**
     * Separate from KILLED_BY_OS: here the memory watchdog stopped the run at a checkpoint instead
     * of the kernel killing the process.
     */
    const val RESOURCE_EXHAUSTED = "resource_exhausted"
    /**
     * RetryPolicy.YES; the remedy asks for a lower learning rate and a data check before resuming.
     */
    const val NONFINITE_LOSS = "nonfinite_loss"
    /**
     * Uses WITH_CHECKPOINT, the same policy info() gives an unknown code, so how retryable it is
     * hinges on the hasCheckpoint argument passed to retryable.
     */
    const val STALLED = "stalled"
    /**
     * RetryPolicy.YES; the remedy says a retry re-extracts the bundle.
     */
    const val HELLO_TIMEOUT = "hello_timeout"
    /**
     * Policy NO; the remedy points at the SELDARO_TRAINER_SRC dev override, which a retry would
     * not clear.
     */
    const val PROTOCOL_MISMATCH = "protocol_mismatch"
    /**
     * RetryPolicy.YES; the remedy offers re-running setup as the alternative to a plain retry.
     */
    const val SPAWN_FAILED = "spawn_failed"
    /**
     * WITH_CHECKPOINT like STALLED: a crash is resumable only from a saved checkpoint.
     */
    const val TRAINER_CRASHED = "trainer_crashed"

    // --- Interruption / control ---
    const val SUPERVISOR_LOST = "supervisor_lost"
    /**
     * Carries the same auto-resume remedy as SUPERVISOR_LOST and SIGNAL_STOP, and like them is a
     * member of INTERRUPTING_CODES.
     */
    const val OWNER_SHUTDOWN = "owner_shutdown"
    /**
     * Same YES policy and the same remedy text as SUPERVISOR_LOST and OWNER_SHUTDOWN, all three
     * built from RESUME_REMEDY.
     */
    const val SIGNAL_STOP = "signal_stop"
    /**
     * Not in INTERRUPTING_CODES and uses WITH_CHECKPOINT, so a user's stop does not get the
     * auto-resume remedy the three interruption codes carry.
     */
    const val STOP_REQUESTED = "stop_requested"
    /**
     * Built with warning(), so an escalated cancel is recorded as non-fatal even though the
     * trainer was killed.
     */
    const val CANCEL_ESCALATED = "cancel_escalated"

    // --- Conversion / eval / registration ---
    const val EXPORT_MERGE_FAILED = "export_merge_failed"
    /**
     * This code and the three after it start with "gguf_", so isExportRetryable accepts them by
     * prefix and retryActionFor maps them to RETRY_EXPORT.
     */
    const val GGUF_CONVERT_FAILED = "gguf_convert_failed"
    /**
     * Has no "export_" or "gguf_" prefix, so isExportRetryable matches it by exact equality
     * instead.
     */
    const val QUANTIZE_FAILED = "quantize_failed"
    const val GGUF_VERIFY_FAILED = "gguf_verify_failed"
    const val GGUF_TOKENIZER_MISMATCH = "gguf_tokenizer_mismatch"
    /**
     * Policy NO, and its "eval_" prefix is not among those isExportRetryable accepts, so
     * retryActionFor returns null for it.
     */
    const val EVAL_GATE_FAILED = "eval_gate_failed"
    /**
     * Compared first in retryActionFor and mapped to RETRY_REGISTRATION; the remedy says artifacts
     * are left untouched.
     */
    const val REGISTER_FAILED = "register_failed"
    /**
     * RetryPolicy.YES with HTTP 409: the file is open elsewhere, so the same delete can succeed
     * after the model is unloaded.
     */
    const val DELETE_FAILED_FILE_IN_USE = "delete_failed_file_in_use"

    // --- Routing / ownership / lifecycle ---
    const val TRAINING_UNAVAILABLE = "training_unavailable"
    /**
     * Like most codes in this group, its entry uses NOT_APPLICABLE with an HTTP status (409 here),
     * because these describe request conflicts rather than failed jobs.
     */
    const val TRAINING_OWNER_ELSEWHERE = "training_owner_elsewhere"
    const val NO_TRAINING_OWNER = "no_training_owner"
    /**
     * A failure code of its own, separate from RetryPolicy.NO; it is returned with HTTP 409 when a
     * retry request does not fit the job.
     */
    const val NOT_RETRYABLE = "not_retryable"
    const val JOB_NOT_SETTLED = "job_not_settled"
    const val JOB_NOT_FOUND = "job_not_found"
    const val COMPARE_TARGET_MISSING = "compare_target_missing"
    const val DATASET_FORMAT_MISMATCH = "dataset_format_mismatch"
    const val FEEDBACK_EMPTY = "feedback_empty"
    const val MLX_DIR_NOT_IMPORTABLE = "mlx_dir_not_importable"
    const val HOST_ONLY_SETTING = "host_only_setting"
    /**
     * Mapped to HTTP 409: the same idempotency key came with a different spec.
     */
    const val IDEMPOTENCY_CONFLICT = "idempotency_conflict"
    /**
     * Mapped to HTTP 409; the remedy asks for a new job linked through lineage.parent_job rather
     * than a resume.
     */
    const val RESUME_ENV_MISMATCH = "resume_env_mismatch"
    /**
     * Both peer codes map to HTTP 403; this one's remedy names the SELDARO_PEER_UID_CHECK=off
     * switch.
     */
    const val PEER_NOT_OWNER = "peer_not_owner"
    const val PEER_UNVERIFIABLE = "peer_unverifiable"
    /**
     * Mapped to HTTP 409; its remedy treats the illegal state signal as an app defect.
     */
    const val INTERNAL_ILLEGAL_TRANSITION = "internal_illegal_transition"
    /**
     * Neither this code nor JOB_INTERRUPTED is in INTERRUPTING_CODES; both entries use
     * NOT_APPLICABLE and no httpStatus.
     */
    const val JOB_CANCELLED = "job_cancelled"
    const val JOB_INTERRUPTED = "job_interrupted"

    // --- Remote control plane ---
    const val NOT_AUTHENTICATED = "not_authenticated"
    /**
     * RetryPolicy.YES, while its neighbour REMOTE_PROTOCOL_ERROR is NOT_APPLICABLE; the remedy
     * asks the user to check the SSH tunnel and that the app or server runs on the target.
     */
    const val REMOTE_UNREACHABLE = "remote_unreachable"
    const val REMOTE_PROTOCOL_ERROR = "remote_protocol_error"

    // --- Cross-feature coupling / inference sharing ---
    const val FILE_MISSING = "file_missing"
    /**
     * NOT_APPLICABLE; the remedy asks for a re-hash of the changed file before it is loaded again.
     */
    const val FILE_CHANGED = "file_changed"
    const val ARCH_UNSUPPORTED = "arch_unsupported"
    const val INFERENCE_RUNTIME_MISSING = "inference_runtime_missing"
    /**
     * RetryPolicy.YES: memory held by a running training job frees up when that job ends.
     */
    const val MEMORY_BUDGET_EXCEEDED = "memory_budget_exceeded"
    /**
     * RetryPolicy.YES with HTTP 409; the remedy says the holder is named so it can be unloaded
     * first.
     */
    const val MODEL_IN_USE = "model_in_use"
    /**
     * Mapped to HTTP 404.
     */
    const val MODEL_NOT_FOUND = "model_not_found"
    const val ADAPTER_NOT_MODEL = "adapter_not_model"
    const val NATIVE_LIBRARY_MISSING = "native_library_missing"
    /**
     * A distinct code from OOM ("oom" vs "out_of_memory") with its own entry and remedy; this one
     * concerns loading a model, not training.
     */
    const val OUT_OF_MEMORY = "out_of_memory"

    // --- Warnings (non-fatal) ---
    const val BAD_EVENT_LINE = "bad_event_line"
    /**
     * This code and the ones after it are all built with warning(), giving WARNING severity and
     * NOT_APPLICABLE policy.
     */
    const val EVENT_GAP = "event_gap"
    const val STRAY_OUTPUT = "stray_output"
    const val GPU_LEASE_NOT_SHARED = "gpu_lease_not_shared"
    const val CI_RUNNERS_SHARE_HOST = "ci_runners_share_host"
    const val PARITY_REFERENCE_UNAVAILABLE = "parity_reference_unavailable"
    const val PARITY_INSUFFICIENT_TEXT = "parity_insufficient_text"
    /**
     * The two-minute figure appears only in the remedy text; nothing in this table sets or checks
     * a timer.
     */
    const val RUNNER_UNRESPONSIVE = "runner_unresponsive"
    const val SIDECAR_UNLOADED_FOR_TRAINING = "sidecar_unloaded_for_training"
    const val EOS_NEVER_EMITTED = "eos_never_emitted"
    const val NON_ASCII_PATH = "non_ascii_path"

    /**
     * A const, so the three "$RESUME_REMEDY" templates in entries stay compile-time strings;
     * changing it changes the text for SUPERVISOR_LOST, OWNER_SHUTDOWN and SIGNAL_STOP together.
     */
    private const val RESUME_REMEDY =
        "resume with `seldaro train run --resume <job>` or the Resume button"

    /** A non-fatal warning entry: no retry policy applies. */
    private fun warning(code: String, remedy: String): FailureCodeInfo =
        FailureCodeInfo(code, RetryPolicy.NOT_APPLICABLE, remedy, CodeSeverity.WARNING)

    /**
     * Each constant declared above has exactly one record here, in the same group order. entries
     * is declared before ALL, and object properties initialize top to bottom, so ALL's associateBy
     * sees a filled list; moving ALL above this would break that. Entries without httpStatus or
     * severity take FailureCodeInfo's defaults.
     */
    private val entries = listOf(
        FailureCodeInfo(UNSUPPORTED_HOST, RetryPolicy.NO,
            "This host cannot train (no current torch/MLX wheels for it). " +
                "Chatting with imported models still works; add a remote " +
                "training target instead."),
        FailureCodeInfo(ACCELERATOR_UNAVAILABLE, RetryPolicy.NO,
            "Update the NVIDIA driver to the version the report names, or " +
                "use the Tier-2 cu126 profile on a GPU too old for CUDA 13 " +
                "wheels."),
        FailureCodeInfo(RUNTIME_NOT_PROVISIONED, RetryPolicy.NOT_APPLICABLE,
            "A provision job was queued; the training job starts when it " +
                "finishes."),
        FailureCodeInfo(DOWNLOAD_FAILED, RetryPolicy.YES,
            "Check the network and retry; setup resumes at the failed step."),
        FailureCodeInfo(PYTHON_INSTALL_FAILED, RetryPolicy.YES,
            "Retry `seldaro train setup`; it resumes at the failed step."),
        FailureCodeInfo(VENV_CREATE_FAILED, RetryPolicy.YES,
            "Free disk space on the training root and retry setup."),
        FailureCodeInfo(LOCK_SYNC_FAILED, RetryPolicy.YES,
            "Retry setup (network errors are transient); the stderr tail " +
                "names the package that failed."),
        FailureCodeInfo(LLAMA_FETCH_FAILED, RetryPolicy.YES,
            "Retry setup; the llama.cpp download resumes."),
        FailureCodeInfo(INTEGRITY_MISMATCH, RetryPolicy.NO,
            "The pinned SHA-256 does not match the download: the pin is " +
                "wrong. Report it — this is never retried."),
        FailureCodeInfo(CUDA_INSTALL_IS_CPU, RetryPolicy.NO,
            "The CUDA profile installed a CPU-only torch (wrong wheel " +
                "index). Re-run `seldaro train setup`."),
        FailureCodeInfo(LLAMA_RUNTIME_MISSING, RetryPolicy.NO,
            "llama.cpp cannot see the expected device. On the GX10 run " +
                "`seldaro train setup --build-llama-cpp`; elsewhere reinstall " +
                "the inference runtime."),
        FailureCodeInfo(CONVERT_RUNTIME_FAILED, RetryPolicy.YES,
            "Retry setup; the converter environment is rebuilt."),
        FailureCodeInfo(BUNDLE_CORRUPT, RetryPolicy.NO,
            "The bundled trainer failed its hash check. Reinstall Seldaro " +
                "AI, or clear SELDARO_TRAINER_SRC."),
        FailureCodeInfo(PATH_TOO_LONG, RetryPolicy.NOT_APPLICABLE,
            "Enable Windows long paths, or set SELDARO_TRAINING_DIR to a " +
                "short ASCII path."),
        warning(TRAINING_ROOT_RELOCATED,
            "The training root moved to a short path because long paths " +
                "are disabled."),

        FailureCodeInfo(SPEC_INVALID, RetryPolicy.NOT_APPLICABLE,
            "Fix the issues listed (each has a path, a code and usually a " +
                "hint), then submit again.", httpStatus = 400),
        FailureCodeInfo(EXPORT_SPEC_INVALID, RetryPolicy.NO,
            "The owner wrote an invalid export.json — this is an app " +
                "defect; report it with the issues."),
        FailureCodeInfo(DATASET_INVALID, RetryPolicy.NOT_APPLICABLE,
            "Fix the listed lines of the dataset and add it again.",
            httpStatus = 422),
        FailureCodeInfo(CHAT_TEMPLATE_MISSING, RetryPolicy.NOT_APPLICABLE,
            "Pick a base with a chat template or set dataset.chat_template."),
        FailureCodeInfo(PATH_NOT_FOUND_ON_HOST, RetryPolicy.NOT_APPLICABLE,
            "Paths in a spec are paths on the host that trains. Upload the " +
                "file with `seldaro dataset add`."),
        FailureCodeInfo(PATH_NOT_ALLOWED, RetryPolicy.NOT_APPLICABLE,
            "The path is outside the host's allowed roots. Move the file, " +
                "or add the directory to training_allowed_roots on the host.",
            httpStatus = 403),
        FailureCodeInfo(DATASET_HASH_MISMATCH, RetryPolicy.NOT_APPLICABLE,
            "The file's SHA-256 differs from the one declared; re-upload " +
                "the file.", httpStatus = 409),
        FailureCodeInfo(DATASET_NOT_FOUND, RetryPolicy.NOT_APPLICABLE,
            "No dataset with that id exists on this host; list them with " +
                "`seldaro dataset list`.", httpStatus = 404),
        FailureCodeInfo(UPLOAD_TOO_LARGE, RetryPolicy.NOT_APPLICABLE,
            "The upload exceeds the host's cap; copy large data with rsync " +
                "and register it by path.", httpStatus = 413),
        FailureCodeInfo(UPLOAD_HASH_REQUIRED, RetryPolicy.NOT_APPLICABLE,
            "Pass the file's SHA-256 with the upload (the CLI and the " +
                "wizard compute it while reading the file)."),

        FailureCodeInfo(BASE_GATED, RetryPolicy.YES,
            "The base is gated: accept its licence on Hugging Face and add " +
                "HUGGINGFACE_TOKEN to the host's env file, or set the token " +
                "in the wizard."),
        FailureCodeInfo(BASE_NOT_FOUND, RetryPolicy.YES,
            "Check the repo id and revision, then retry."),
        FailureCodeInfo(REMOTE_CODE_REFUSED, RetryPolicy.NO,
            "The base needs remote code (config.json auto_map), which v1 " +
                "refuses."),
        FailureCodeInfo(BASE_INCOMPLETE, RetryPolicy.NO,
            "The base directory is missing the listed shards."),
        FailureCodeInfo(PICKLE_WEIGHTS_REFUSED, RetryPolicy.NO,
            "Pickle weights are refused; use a safetensors checkpoint."),
        FailureCodeInfo(GGUF_NOT_TRAINABLE, RetryPolicy.NO,
            "GGUF files are not trainable bases in v1; train the HF " +
                "checkpoint the GGUF was made from."),
        FailureCodeInfo(REGISTRY_RECORD_NOT_FOUND, RetryPolicy.NOT_APPLICABLE,
            "No registry record with that id exists on this host.",
            httpStatus = 404),
        FailureCodeInfo(REGISTRY_KIND_MISMATCH, RetryPolicy.NOT_APPLICABLE,
            "The registry record has the wrong kind for this use (e.g. a " +
                "GGUF where merged_hf is needed).", httpStatus = 409),

        FailureCodeInfo(INSUFFICIENT_DISK, RetryPolicy.YES,
            "Free the bytes shown on the training root, then retry."),
        FailureCodeInfo(DISK_FULL, RetryPolicy.YES,
            "Free disk space and resume; the last checkpoint keeps " +
                "progress."),
        FailureCodeInfo(INSUFFICIENT_MEMORY, RetryPolicy.YES,
            "Use QLoRA, a smaller batch or a shorter max_seq_len, or free " +
                "memory and retry."),
        FailureCodeInfo(GPU_BUSY, RetryPolicy.YES,
            "Another job holds the host GPU lease (see the holder); retry " +
                "when it ends."),
        FailureCodeInfo(CAPABILITY_UNMET, RetryPolicy.NO,
            "This host cannot run that method on that backend; see the " +
                "reason."),
        FailureCodeInfo(BACKEND_UNAVAILABLE, RetryPolicy.NO,
            "The backend is not available on this host; see the capability " +
                "report."),
        FailureCodeInfo(BACKEND_MISMATCH, RetryPolicy.NO,
            "The runner reported a different backend than the one resolved; " +
                "run `seldaro train doctor --refresh`."),

        FailureCodeInfo(OOM, RetryPolicy.YES,
            "Resume with a smaller batch (batch ÷2 with grad-accum ×2 keeps " +
                "the effective batch; a warm start), use QLoRA, or shorten " +
                "max_seq_len."),
        FailureCodeInfo(KILLED_BY_OS, RetryPolicy.YES,
            "The kernel killed the trainer (memory); the guard is the " +
                "watchdog — lower memory_limit_bytes or the footprint, then " +
                "resume."),
        FailureCodeInfo(RESOURCE_EXHAUSTED, RetryPolicy.YES,
            "The memory watchdog stopped the run at a checkpoint; lower the " +
                "footprint or free memory, then resume."),
        FailureCodeInfo(NONFINITE_LOSS, RetryPolicy.YES,
            "Lower the learning rate and check the data, then resume."),
        FailureCodeInfo(STALLED, RetryPolicy.WITH_CHECKPOINT,
            "The job stopped advancing; the stderr tail names the phase. " +
                "Resume from the last checkpoint."),
        FailureCodeInfo(HELLO_TIMEOUT, RetryPolicy.YES,
            "The trainer did not start in time; retry (re-extracts the " +
                "bundle)."),
        FailureCodeInfo(PROTOCOL_MISMATCH, RetryPolicy.NO,
            "The trainer speaks a different protocol; clear the " +
                "SELDARO_TRAINER_SRC dev override."),
        FailureCodeInfo(SPAWN_FAILED, RetryPolicy.YES,
            "The trainer could not be started; retry, or re-run setup."),
        FailureCodeInfo(TRAINER_CRASHED, RetryPolicy.WITH_CHECKPOINT,
            "The trainer exited without finishing; the last stderr lines " +
                "say why."),

        FailureCodeInfo(SUPERVISOR_LOST, RetryPolicy.YES,
            "Resumes automatically when the app or `seldaro serve` starts; " +
                "else $RESUME_REMEDY."),
        FailureCodeInfo(OWNER_SHUTDOWN, RetryPolicy.YES,
            "Resumes automatically when the app or `seldaro serve` starts; " +
                "else $RESUME_REMEDY."),
        FailureCodeInfo(SIGNAL_STOP, RetryPolicy.YES,
            "Resumes automatically when the app or `seldaro serve` starts; " +
                "else $RESUME_REMEDY."),
        FailureCodeInfo(STOP_REQUESTED, RetryPolicy.WITH_CHECKPOINT,
            "The run was stopped on request; resume it to continue from " +
                "its checkpoint."),
        warning(CANCEL_ESCALATED, "The trainer did not stop in time and was killed."),

        FailureCodeInfo(EXPORT_MERGE_FAILED, RetryPolicy.YES,
            "Training artifacts are kept; use Retry export."),
        FailureCodeInfo(GGUF_CONVERT_FAILED, RetryPolicy.YES,
            "Training artifacts are kept; the log names the unsupported " +
                "arch. Retry export."),
        FailureCodeInfo(QUANTIZE_FAILED, RetryPolicy.YES,
            "Training artifacts are kept; use Retry export."),
        FailureCodeInfo(GGUF_VERIFY_FAILED, RetryPolicy.YES,
            "Verification failed (the check and numbers are listed); use " +
                "Retry export."),
        FailureCodeInfo(GGUF_TOKENIZER_MISMATCH, RetryPolicy.YES,
            "The GGUF tokenizer, template or EOS differs from the HF " +
                "tokenizer; use Retry export."),
        FailureCodeInfo(EVAL_GATE_FAILED, RetryPolicy.NO,
            "The eval gate failed (eval vs baseline shown); artifacts are " +
                "registered as gate-failed."),
        FailureCodeInfo(REGISTER_FAILED, RetryPolicy.YES,
            "Artifacts are untouched; use Retry registration."),
        FailureCodeInfo(DELETE_FAILED_FILE_IN_USE, RetryPolicy.YES,
            "Windows holds the file open: unload the model in chat first, " +
                "then retry.", httpStatus = 409),

        FailureCodeInfo(TRAINING_UNAVAILABLE, RetryPolicy.NOT_APPLICABLE,
            "Training needs the desktop runtime or a remote training target.",
            httpStatus = 503),
        FailureCodeInfo(TRAINING_OWNER_ELSEWHERE, RetryPolicy.NOT_APPLICABLE,
            "Another process owns training on this host (pid and command " +
                "named); wait for it or cancel its job.", httpStatus = 409),
        FailureCodeInfo(NO_TRAINING_OWNER, RetryPolicy.NOT_APPLICABLE,
            "Use `seldaro train run [--resume <job>]`, start the app, or " +
                "run `seldaro serve`.", httpStatus = 409),
        FailureCodeInfo(NOT_RETRYABLE, RetryPolicy.NOT_APPLICABLE,
            "This job cannot be retried that way; use `seldaro train " +
                "resume` or start a new job.", httpStatus = 409),
        FailureCodeInfo(JOB_NOT_SETTLED, RetryPolicy.NOT_APPLICABLE,
            "The job is still moving; wait for it to settle or cancel it " +
                "first.", httpStatus = 409),
        FailureCodeInfo(JOB_NOT_FOUND, RetryPolicy.NOT_APPLICABLE,
            "No job with that id exists on this host.", httpStatus = 404),
        FailureCodeInfo(COMPARE_TARGET_MISSING, RetryPolicy.NOT_APPLICABLE,
            "Pass compare_to, or convert the base first " +
                "(`seldaro model convert`).", httpStatus = 422),
        FailureCodeInfo(DATASET_FORMAT_MISMATCH, RetryPolicy.NOT_APPLICABLE,
            "Compose datasets of one format.", httpStatus = 409),
        FailureCodeInfo(FEEDBACK_EMPTY, RetryPolicy.NOT_APPLICABLE,
            "Rate some outputs first.", httpStatus = 422),
        FailureCodeInfo(MLX_DIR_NOT_IMPORTABLE, RetryPolicy.NOT_APPLICABLE,
            "Import the original HF checkpoint; the trainer builds its own " +
                "MLX copy.", httpStatus = 422),
        FailureCodeInfo(HOST_ONLY_SETTING, RetryPolicy.NOT_APPLICABLE,
            "Change it on the host (`seldaro config set … --local`).",
            httpStatus = 403),
        FailureCodeInfo(IDEMPOTENCY_CONFLICT, RetryPolicy.NOT_APPLICABLE,
            "The idempotency key was used for a different spec; use a new " +
                "key.", httpStatus = 409),
        FailureCodeInfo(RESUME_ENV_MISMATCH, RetryPolicy.NOT_APPLICABLE,
            "The spec, data, base revision or runtime changed; start a new " +
                "job with lineage.parent_job.", httpStatus = 409),
        FailureCodeInfo(PEER_NOT_OWNER, RetryPolicy.NOT_APPLICABLE,
            "Connect as the service's user (or disable the guard knowingly " +
                "with SELDARO_PEER_UID_CHECK=off).", httpStatus = 403),
        FailureCodeInfo(PEER_UNVERIFIABLE, RetryPolicy.NOT_APPLICABLE,
            "The connection's socket was not found in /proc/net/tcp{,6}; " +
                "report it with the logged ports.", httpStatus = 403),
        FailureCodeInfo(INTERNAL_ILLEGAL_TRANSITION, RetryPolicy.NOT_APPLICABLE,
            "The job received a signal its state does not allow; this is " +
                "an app defect — report it with the job log.", httpStatus = 409),
        FailureCodeInfo(JOB_CANCELLED, RetryPolicy.NOT_APPLICABLE,
            "The job was cancelled; resume with `seldaro train run " +
                "--resume <job>` or the Resume button if it has a checkpoint."),
        FailureCodeInfo(JOB_INTERRUPTED, RetryPolicy.NOT_APPLICABLE,
            "Paused: it resumes when the app or `seldaro serve` starts, or " +
                "resume with `seldaro train run --resume <job>` or the " +
                "Resume button."),

        FailureCodeInfo(NOT_AUTHENTICATED, RetryPolicy.NOT_APPLICABLE,
            "The host refused this client's credential; re-add the target " +
                "(a new credential is minted).", httpStatus = 401),
        FailureCodeInfo(REMOTE_UNREACHABLE, RetryPolicy.YES,
            "Check the SSH tunnel and that the app or `seldaro serve` runs " +
                "on the target."),
        FailureCodeInfo(REMOTE_PROTOCOL_ERROR, RetryPolicy.NOT_APPLICABLE,
            "The target answered in an unexpected shape; update Seldaro AI " +
                "on both ends."),

        FailureCodeInfo(FILE_MISSING, RetryPolicy.NOT_APPLICABLE,
            "The model file is gone; use Locate… to point at it again."),
        FailureCodeInfo(FILE_CHANGED, RetryPolicy.NOT_APPLICABLE,
            "The referenced file changed on disk; Re-hash it to load it " +
                "again."),
        FailureCodeInfo(ARCH_UNSUPPORTED, RetryPolicy.NOT_APPLICABLE,
            "No installed runtime supports this architecture; install the " +
                "inference runtime or update the app."),
        FailureCodeInfo(INFERENCE_RUNTIME_MISSING, RetryPolicy.NOT_APPLICABLE,
            "This model needs the llama.cpp inference runtime; install it " +
                "from the Model Library."),
        FailureCodeInfo(MEMORY_BUDGET_EXCEEDED, RetryPolicy.YES,
            "Not enough memory next to the running training job; wait for " +
                "it or pick a smaller model."),
        FailureCodeInfo(MODEL_IN_USE, RetryPolicy.YES,
            "The model is loaded (holder named); unload it in chat first.",
            httpStatus = 409),
        FailureCodeInfo(MODEL_NOT_FOUND, RetryPolicy.NOT_APPLICABLE,
            "No model with that id is registered.", httpStatus = 404),
        FailureCodeInfo(ADAPTER_NOT_MODEL, RetryPolicy.NOT_APPLICABLE,
            "That file is an adapter; load it together with its base."),
        FailureCodeInfo(NATIVE_LIBRARY_MISSING, RetryPolicy.NOT_APPLICABLE,
            "A GPU/driver library is missing; reinstall the inference " +
                "runtime."),
        FailureCodeInfo(OUT_OF_MEMORY, RetryPolicy.YES,
            "The model does not fit in memory; free memory or pick a " +
                "smaller quant."),

        warning(BAD_EVENT_LINE, "A runner line was not valid v1 JSON; it is kept in the log."),
        warning(EVENT_GAP, "Runner events were missing (rseq gap); the log notes where."),
        warning(STRAY_OUTPUT, "The runner wrote unexpected output; see Logs."),
        warning(GPU_LEASE_NOT_SHARED,
            "The host-wide GPU lease is not shared across users: " +
                "sudo chmod 0666 /var/tmp/seldaro-gpu.lock " +
                "/var/tmp/seldaro-gpu.lock.json"),
        warning(CI_RUNNERS_SHARE_HOST,
            "CI runners share this host's memory; raise " +
                "SELDARO_TRAINING_MEMORY_RESERVE_BYTES or pause runners " +
                "during long jobs."),
        warning(PARITY_REFERENCE_UNAVAILABLE,
            "Parity needs a provisioned training profile or a smaller " +
                "model; verification is recorded as skipped."),
        warning(PARITY_INSUFFICIENT_TEXT,
            "Too little text to measure parity; verification is recorded " +
                "as skipped."),
        warning(RUNNER_UNRESPONSIVE, "No heartbeat from the trainer for 2 minutes."),
        warning(SIDECAR_UNLOADED_FOR_TRAINING,
            "The chat model was unloaded to fit the training job in memory."),
        warning(EOS_NEVER_EMITTED,
            "The exported model never ended a reply with EOS in the smoke " +
                "test."),
        warning(NON_ASCII_PATH,
            "A non-ASCII path was handed to llama.cpp; native file handling " +
                "there is unverified."))

    /** code -> info. Warnings are included. */
    val ALL: Map<String, FailureCodeInfo> = entries.associateBy { it.code }

    /** The interruption codes. */
    val INTERRUPTING_CODES: Set<String> = setOf(SUPERVISOR_LOST, OWNER_SHUTDOWN, SIGNAL_STOP)

    /** Lookup; an unknown code gets a generic remedy and the
     *  with-checkpoint policy. */
    fun info(code: String): FailureCodeInfo = ALL[code]
        ?: FailureCodeInfo(code, RetryPolicy.WITH_CHECKPOINT, "See the job log for details.")

    /** The remedy text for a code. */
    fun remedy(code: String): String = info(code).remedy

    /** Policy lookup as `retryable`. */
    fun retryable(code: String, hasCheckpoint: Boolean): Boolean =
        info(code).retryable(hasCheckpoint)

    /** Build a persisted JobFailure: retryability as policy, resumable
     *  only when retryable AND a checkpoint exists, the remedy from this
     *  table unless a hint is given. */
    fun failure(
        code: String,
        message: String? = null,
        hasCheckpoint: Boolean = false,
        hint: String? = null,
        checkpoint: String? = null,
    ): JobFailure {
        // The local name shadows the member function, but the right-hand side still calls the
        // function, which goes through info(), so an unknown code gets the WITH_CHECKPOINT
        // fallback.
        val retryable = retryable(code, hasCheckpoint)
        // The unnamed fourth argument is retryable && hasCheckpoint, so it is false whenever no
        // checkpoint exists, whatever the policy. With no message, "disk_full" becomes "disk
        // full"; with no hint, the table's remedy is used, or the generic one for an unknown code.
        return JobFailure(
            code = code,
            message = message ?: code.replace('_', ' '),
            retryable = retryable,
            retryable && hasCheckpoint,
            hint = hint ?: remedy(code),
            checkpoint = checkpoint,
        )
    }

    /** Export-phase codes to which `retry_export` applies. */
    fun isExportRetryable(code: String?): Boolean = code != null &&
        code != GGUF_NOT_TRAINABLE &&
        (code.startsWith("export_") || code.startsWith("gguf_") || code == QUANTIZE_FAILED)

    /** The retry action for a phase-failed job, or null for any other
     *  code. */
    fun retryActionFor(code: String?): ResumeAction? = when {
        // REGISTER_FAILED is checked before the export test. Examples: "quantize_failed" and
        // "gguf_verify_failed" give RETRY_EXPORT; "gguf_not_trainable" and "eval_gate_failed" give
        // null; null gives null because isExportRetryable(null) is false.
        code == REGISTER_FAILED -> ResumeAction.RETRY_REGISTRATION
        isExportRetryable(code) -> ResumeAction.RETRY_EXPORT
        else -> null
    }
}
