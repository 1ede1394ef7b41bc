package io.miteren.mfa.service

/**
 * Challenge ids already announced, shared by the screen's poll and PushMonitorService so that a
 * request is announced once, whichever sees it first.
 */
object PushTracker {
    private val seen = mutableSetOf<String>()

    /** True the first time an id is seen, false after. */
    @Synchronized
    fun markSeen(id: String): Boolean = seen.add(id)

    @Synchronized
    fun reset() = seen.clear()
}
