/*
 * Checks how CloudXError values are built from an error code, with or without a message, and from
 * a throwable.
 */
package io.cloudx.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CloudXErrorTest {

    @Test
    fun nullMessageFallsBackToTheCodeDescription() {
        val error = CloudXErrorCode.NO_FILL.toCloudXError(null)
        assertEquals(CloudXErrorCode.NO_FILL, error.code)
        assertEquals(CloudXErrorCode.NO_FILL.description, error.message)
        assertEquals("given", CloudXErrorCode.NO_FILL.toCloudXError("given").message)
    }

    @Test
    fun throwableBecomesInternalErrorKeepingTheCause() {
        val cause = IllegalStateException("boom")
        val error = cause.toCloudXError()
        assertEquals(CloudXErrorCode.INTERNAL_ERROR, error.code)
        // The message is the throwable's message after the "Internal error: " prefix, and the
        // throwable is kept as the cause.
        assertEquals("Internal error: boom", error.message)
        assertSame(cause, error.cause)
    }
}
