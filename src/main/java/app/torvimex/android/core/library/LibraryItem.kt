package app.torvimex.android.core.library

/** One catalog entry as the library list shows it. */
data class LibraryItem(
    val id: String,
    val title: String,
    val author: String,
    val format: String,
    val fileSize: Long?,
    val importedAt: String?,
    val downloaded: Boolean,
    val awaitingDigest: Boolean = false,
    val digestReady: Boolean,
    val coverPath: String?,
    val progressPct: Double?,
    val progressAt: Long?,
    val localOnly: Boolean = false,
)
