package com.seldaro.ai.training

import com.seldaro.ai.engine.inference.InferenceCapability
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The typed capability report: which backends / objectives / adapters /
 * accelerators / resource budgets this host can do. Only what is present
 * here is supported.
 *
 * Wire shape: snake_case keys (`gpu_lease`).
 */
@Serializable
data class CapabilityReport(
    val v: Int = 1,
    val host: HostInfo = HostInfo(),
    val memory: MemoryInfo = MemoryInfo(),
    val disk: DiskInfo = DiskInfo(),
    @SerialName("gpu_lease") val gpuLease: GpuLeaseInfo = GpuLeaseInfo(),
    val runtime: RuntimeInfo = RuntimeInfo(),
    val accelerators: List<AcceleratorInfo> = emptyList(),
    val backends: List<BackendInfo> = emptyList(),
    @Serializable(with = MethodMatrixSerializer::class) val methods: MethodMatrix = MethodMatrix(),
    val llama: LlamaInfo? = null,
    /**
     * Inference-engine capabilities of this host. Optional so the report
     * decodes when they are not reported; absent means "unverified", never
     * "supported".
     */
    val inference: InferenceCapability? = null,
    val limits: LimitsInfo = LimitsInfo(),
    val warnings: List<CapabilityWarning> = emptyList(),
) {
    // ── Backend resolution ───────────────────────────────────────────────
    //
    // These helpers apply the same verification rule as `checkMethod`
    // (`verified == true`) to a requested backend and its `hf-*` fallback.

    /** Look up a backend row by id, or null when the report has none. */
    fun backend(id: String): BackendInfo? = backends.firstOrNull { it.id == id }

    /**
     * The backend id a requested `runtime.backend` will actually train with on
     * this host, or `null` when no verified backend exists.
     *  - `auto` resolves to the first backend in [AUTO_ORDER] that is available
     *    and verified — `mlx`, then `hf-cuda` / `hf-rocm`. `hf-cpu` is elected
     *    only when no accelerator is required and it is itself usable.
     *  - an explicitly requested backend passes ONLY when it is available and
     *    `verified == true`. CPU training additionally needs
     *    `require_accelerator: false`.
     */
    fun resolveBackend(requested: String, requireAccelerator: Boolean = true): String? {
        /** A backend the probe verified AND can actually use on this host. */
        fun usable(id: String): Boolean {
            val b = backend(id) ?: return false
            // verified is nullable, so a row the probe never verified (null) counts the same as
            // false.
            return b.available && b.verified == true
        }

        // Any id other than "auto" is an explicit request, including ids the report lacks, which
        // fail usable().
        if (requested != "auto") {
            // Only a backend the probe verified can train; availability alone
            // is not enough.
            return requested.takeIf { usable(it) && (it != "hf-cpu" || !requireAccelerator) }
        }
        // Ranked auto: the first usable backend in AUTO_ORDER, else hf-cpu
        // when CPU training is allowed.
        return AUTO_ORDER.firstOrNull { usable(it) }
            ?: if (!requireAccelerator && usable("hf-cpu")) "hf-cpu" else null
    }

    /**
     * The reserve floor of 8589934592 bytes wins until 6% of RAM exceeds it, which happens only
     * above about 133 GiB. A 256 GiB host gets about 15.4 GiB.
     */
    companion object {
        // Training guard identity keys.
        const val GUARD_WATCHDOG = "watchdog"
        const val GUARD_CGROUP_VERIFIED = "cgroup-verified"

        /** Host memory profiles: the confidence level the probe reports per
         *  adapter ([VERIFIED_ON_HARDWARE] or [UNVERIFIED_ON_HARDWARE]). */
        const val VERIFIED_ON_HARDWARE = "verified-on-hardware"
        const val UNVERIFIED_ON_HARDWARE = "unverified-on-hardware"

        /**
         * The backends `auto` may elect, in rank order, MLX first.
         */
        val AUTO_ORDER = listOf("mlx", "hf-cuda", "hf-rocm")

        /** Suggested reserve derived from physical RAM: ~6% with an 8 GB
         *  floor; the floor alone when [totalBytes] is null. */
        fun defaultReserveBytes(totalBytes: Long?): Long =
            if (totalBytes == null) 8589934592L
            else maxOf(8589934592L, totalBytes * 6 / 100)
    }

    /**
     * Human-readable reason WHY the requested backend has no verified training
     * on this host (never JSON).
     *
     * - `auto` reads as "no verified training backend" + each candidate's
     *   reason.
     * - An explicit request reads by ITS truth: unknown id, the accelerator
     *   floor, the probe's own refusal reason, or — for a backend that is
     *   available but unverified — "not verified on this host".
     */
    fun backendUnavailableReason(requireAccelerator: Boolean = true, requested: String = "auto"): String {
        if (requested != "auto") {
            val row = backend(requested) ?: return "backend $requested is not known on this host"
            // The accelerator floor is checked before availability, so an hf-cpu request blocked
            // by config cites the config switch rather than the probe's reason.
            if (requested == "hf-cpu" && requireAccelerator) {
                return "hf-cpu needs runtime.require_accelerator: false"
            }
            // An unavailable row with no reason still yields a full sentence rather than a
            // dangling colon.
            if (!row.available) return "backend $requested is unavailable: ${row.reason ?: "no reason reported"}"
            // Present yet unverified: cite the probe's reason when it gave
            // one.
            return "backend $requested is not verified on this host" +
                (row.reason?.let { ": $it" } ?: "")
        }
        // Candidates: the auto backends, plus hf-cpu when CPU training is allowed.
        val candidates = backends.filter {
            // Candidates keep the order of the backends list, not the rank order of AUTO_ORDER.
            it.id in AUTO_ORDER || (!requireAccelerator && it.id == "hf-cpu")
        }
        // The probe's own reason wins over the verified label. With no candidates, details is
        // empty and the dash suffix is dropped below.
        val details = candidates.joinToString("; ") { "${it.id}: ${it.reason ?: it.verifiedLabel()}" }
        // The hint is added whenever an accelerator is required, whether or not hf-cpu is present
        // or usable.
        val note = if (requireAccelerator) " (CPU training needs runtime.require_accelerator: false)" else ""
        return "no verified training backend on this host$note" +
            (if (details.isNotEmpty()) " — $details" else "")
    }

    private fun BackendInfo.verifiedLabel(): String =
        if (verified == true) "verified" else "not verified"

    /**
     * Whether a (backend, objective, adapter) cell is confirmed-available on
     * the backend the request resolves to.
     */
    fun checkMethod(
        requestedBackend: String,
        objective: String,
        adapter: String,
        requireAccelerator: Boolean = true,
    ): MethodCheck {
        // A requested backend with no verified training backend has no matrix
        // to check against: every objective is unsupported on this host.
        val resolved = resolveBackend(requestedBackend, requireAccelerator)
            ?: return MethodCheck(
                allowed = false,
                reason = backendUnavailableReason(requireAccelerator, requestedBackend),
            )
        // The matrix is queried with the resolved id, so an "auto" request checks the elected
        // backend's cell, never a literal "auto" row.
        return methods.check(resolved, objective, adapter)
    }
}
