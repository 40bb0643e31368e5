/*
 * Holds whether sync is available and enabled, with its mode, byte quota, usage and reservation.
 */
package app.torvimex.android.core.sync

import kotlinx.serialization.Serializable

/**
 * Only available and enabled are required when decoding; the other fields fall back to their
 * defaults.
 */
@Serializable
data class SyncStatus(
    val available: Boolean,
    val enabled: Boolean,
    val mode: String = "",
    val quotaBytes: Long = 0,
    val usedBytes: Long = 0,
    val reservedBytes: Long = 0,
    val graceUntil: String? = null,
)
