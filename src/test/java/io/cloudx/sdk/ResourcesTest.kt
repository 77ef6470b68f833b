/*
 * Checks that the SDK's R color ids resolve in the test application's resources to fixed color
 * values and entry names.
 */
package io.cloudx.sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun givenRIdsResolveToTheLinkedResources() {
        val context = RuntimeEnvironment.getApplication()
        // Hex literals above Int.MAX_VALUE are Long in Kotlin, so toInt() yields the signed ARGB
        // int that getColor returns.
        assertEquals(0xFFF2F2F7.toInt(), context.getColor(R.color.cloudx_debugger_background))
        assertEquals(0xFFC6C6C8.toInt(), context.getColor(R.color.cloudx_debugger_divider))
        assertEquals("cloudx_debugger_divider", context.resources.getResourceEntryName(R.color.cloudx_debugger_divider))
    }
}
