package de.welranex.vorsorge

// Reine Entscheidungslogik der automatischen Sperre.
object AutoLock {
    const val TIMEOUT_MS = 2 * 60 * 1000L

    /**
     * Zero means no pause was recorded, and exactly 120000 ms elapsed does not yet count as
     * expired.
     */
    fun expired(lastPauseMs: Long, nowMs: Long): Boolean =
        lastPauseMs > 0L && nowMs - lastPauseMs > TIMEOUT_MS
}
