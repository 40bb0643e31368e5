package app.torvimex.android.core.discuss

import java.io.IOException

/** The stream ended before completion. */
class StreamIncompleteException : IOException("Stream ended before completion")
