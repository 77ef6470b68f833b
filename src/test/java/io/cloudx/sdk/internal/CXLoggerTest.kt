/*
 * Checks that CXLogger drops lines below its shared minimum level, and that the public
 * CloudX.setMinLogLevel changes that same level.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CXLoggerTest {

    @After
    fun reset() {
        // The level is static, so it is put back to WARN so that later tests don't inherit DEBUG.
        CXLogger.minLogLevel = CloudXLogLevel.WARN
    }

    /**
     * A component's lines go to the tag "CX:" plus its name. ShadowLog keeps them in order for the
     * whole test.
     */
    private fun logged() = ShadowLog.getLogsForTag("CX:Filter").map { it.msg }

    @Test
    fun linesBelowTheMinimumLevelAreDropped() {
        val logger = CXLogger.forComponent("Filter")
        CXLogger.minLogLevel = CloudXLogLevel.WARN
        logger.d("debug")
        logger.i("info")
        logger.w("warn")
        logger.e("error")
        assertEquals(listOf("warn", "error"), logged())

        // Lowering the level through the public API lets the next debug line through; the earlier
        // dropped lines stay dropped.
        io.cloudx.sdk.CloudX.setMinLogLevel(CloudXLogLevel.DEBUG)
        logger.d("debug again")
        assertEquals(listOf("warn", "error", "debug again"), logged())
    }
}
