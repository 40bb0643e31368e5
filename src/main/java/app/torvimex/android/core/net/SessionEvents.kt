package app.torvimex.android.core.net

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Server-side invalidation (HTTP 401) is broadcast by the networking layer to its subscribers. */
object SessionEvents {
    /**
     * With no replay, signals sent while nobody collects are lost. The buffer lets tryEmit succeed
     * without suspending.
     */
    private val _unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val unauthorized: SharedFlow<Unit> = _unauthorized.asSharedFlow()

    fun signalUnauthorized() {
        // Returns false and drops the signal when the buffer is full.
        _unauthorized.tryEmit(Unit)
    }
}
