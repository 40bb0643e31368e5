package app.torvimex.android.core.imports

/// Failures of cloud digest. `code` is the machine-readable error code and
/// also serves as the exception message.
sealed class DigestError(val code: String?) : Exception(code) {
    object FileTooLarge : DigestError("file_too_large")
    object StorageFull : DigestError("sync_quota_exceeded")
    object HashMismatch : DigestError("hash_mismatch")
    object QuotaExhausted : DigestError("cloud_quota_exhausted")
    /// The OCR page budget refused this book.
    class OcrQuota(
        /// True for the daily quota, false for the monthly one.
        val day: Boolean,
        val pagesNeeded: Int = 0,
        val pagesRemaining: Int = 0,
        val resetsAt: String = ""
    ) : DigestError(if (day) "ocr_quota_day" else "ocr_quota_month")
    object DailyLimit : DigestError("cloud_daily_limit")
    object JobInFlight : DigestError("cloud_job_in_flight")
    object QueueFull : DigestError("cloud_queue_full")
    object NotSignedIn : DigestError("not_signed_in")
    /**
     * `failure` is both the code and the message. humanMessage and recoverySuggestion match it as
     * a literal string.
     */
    class Terminal(val failure: String) : DigestError(failure)   // drm_protected / needs_ocr / …
    object Network : DigestError("network")
    /**
     * `reason` becomes the code, so here `code` is not one of the fixed values.
     */
    class BundleInvalid(val reason: String) : DigestError(reason)
}
