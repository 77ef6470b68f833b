package io.cloudx.sdk.internal

/** When this process started, as wall-clock ms: the launch timestamp handed to the native core. */
internal object CXProcessStart {
    @Volatile
    private var startedAtMs: Long = 0L

    /** Records the first call's time; later calls keep it. */
    fun touch() {
        if (startedAtMs == 0L) synchronized(this) { if (startedAtMs == 0L) startedAtMs = System.currentTimeMillis() }
    }

    val launchTimeMs: Long
        get() {
            touch()
            return startedAtMs
        }
}
