package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.CXLogger
import java.io.File

/**
 * Loads the `cloudx_sdk_core` native library once. Outside Android a host build can be loaded
 * from the path in [HOST_LIB_PROPERTY]; otherwise the packaged library is loaded by name.
 */
internal object RustNativeLib {
    private const val TAG = "RustNativeLib"
    private const val LIB = "cloudx_sdk_core"

    /**
     * Full path to a host build of the library, used only on non-Android JVMs.
     */
    const val HOST_LIB_PROPERTY = "rustSdkCore.hostLib"

    /**
     * Lazy, so the result, including a failure, is fixed for the process lifetime.
     */
    private val loaded: Boolean by lazy { loadOnce() }

    fun load(): Boolean = loaded

    private fun isAndroidVm(): Boolean =
        System.getProperty("java.vm.vendor")?.contains("Android", ignoreCase = true) == true

    private fun loadHostLib(file: File): Boolean {
        // A missing host file gives false with no fallback to the packaged library.
        if (!file.isFile) return false

        // A file that fails to link (wrong architecture, missing symbols) also gives false.
        return try {
            System.load(file.absolutePath)
            true
        } catch (_: UnsatisfiedLinkError) {
            false
        }
    }

    private fun loadOnce(): Boolean {
        val hostLib = System.getProperty(HOST_LIB_PROPERTY).orEmpty()
        // On Android the host path is ignored and the packaged library is always used.
        if (hostLib.isNotEmpty() && !isAndroidVm()) return loadHostLib(File(hostLib))

        return try {
            System.loadLibrary(LIB)
            true
        } catch (_: UnsatisfiedLinkError) {
            CXLogger.e(
                tag = TAG,
                message = "Rust core is not packaged",
            )
            false
        }
    }
}
