/*
 * Checks that AdvertisingIdProvider falls back to ANONYMOUS_ADVERTISING_ID with limited ad
 * tracking on when no advertising ID can be obtained.
 */
package io.cloudx.sdk.internal.advertisingid

import android.content.Context
import io.cloudx.sdk.internal.state.DeviceIdStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdvertisingIdProviderTest {

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Each store name is its own SharedPreferences file, so stored device IDs from other tests
     * don't carry over.
     */
    private fun provider(storeName: String) = AdvertisingIdProvider(context, DeviceIdStore(context.getSharedPreferences(storeName, Context.MODE_PRIVATE)))

    @Test
    fun advertisingIdFallsBackToZeroesWhenUnavailable() = runBlocking {
        val data = provider("unavailable").getAdvertisingId()
        assertEquals(AdvertisingIdProvider.ANONYMOUS_ADVERTISING_ID, data.advertisingId)
        assertTrue(data.isLimitAdTrackingEnabled)
    }
}
