package app.torvimex.android.core.library

/** One book sitting in the trash. */
data class TrashItem(
    val id: String,
    val title: String,
    val deletedAt: String,
    val purgeAfter: String,
)
