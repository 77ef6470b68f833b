/*
 * Feeds candidate configs to ConfigStore.applyCandidate and checks the result and the current
 * generation. A newer revision is applied and bumps the generation; a changed bidder initData is
 * listed in diff.coldChanged while current keeps the old value. An older revision, or a candidate
 * without an auction endpoint, is rejected with a named reason and leaves the generation alone.
 * When neither revision has a hash, an equal version is not applied and a higher one is.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.AdNetwork
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {

    /**
     * A smaller version of the parser test's helper, with the same auction, version and initData
     * parameters.
     */
    private fun json(auction: String = "\"auctionEndpointUrl\": \"http://127.0.0.1:1/auction\",", version: Int = 1, initData: String = "a") = """
        {$auction "revision": {"v": $version, "h": "hash-$version"},
         "bidders": [{"networkName": "GoogleWaterfall", "initData": {"key": "$initData"}}],
         "adUnits": [{"id": "b1", "format": "banner"}]}
    """

    @Test
    fun refreshAppliesNewerConfigsKeepsColdInitDataAndRejectsIncompleteOnes() = runBlocking {
        val store = ConfigStore(parseConfigCandidate(json()), localApplyFlag = { true })
        val applied = store.applyCandidate(parseConfigCandidate(json(version = 2, initData = "b")), ConfigRevision(2, "hash-2"), ApplySource.Refresh)
        assertEquals(listOf("bidders.GoogleWaterfall.initData"), (applied as ApplyResult.Applied).diff.coldChanged)
        assertEquals(2, store.current.generation)
        // The candidate carried initData "b", but current still reads "a": a cold change is
        // reported in the diff without being swapped into the running config.
        assertEquals("a", store.current.config.bidders[AdNetwork.GoogleWaterfall]!!.initData.getString("key"))

        val older = store.applyCandidate(parseConfigCandidate(json()), ConfigRevision(1, "hash-1"), ApplySource.Refresh)
        // Revision 1 offered after revision 2 is turned down as older.
        assertEquals(ApplyResult.Rejected(ConfigStore.REASON_OLDER_VERSION), older)
        // Version 3 is newer, but the candidate has no auction endpoint, so it is rejected for
        // that reason instead.
        val incomplete = store.applyCandidate(parseConfigCandidate(json(auction = "", version = 3)), ConfigRevision(3, "hash-3"), ApplySource.Refresh)
        assertEquals(ApplyResult.Rejected(ConfigStore.CAUSE_NO_AUCTION_ENDPOINT), incomplete)
        // Neither rejection changed the store, so the generation stays 2.
        assertEquals(2, store.current.generation)
    }

    @Test
    fun aHigherVersionIsAppliedWhenNeitherRevisionHasAHash() = runBlocking {
        val store = ConfigStore(parseConfigCandidate(json()), ConfigRevision(1, null), localApplyFlag = { true })
        val same = store.applyCandidate(parseConfigCandidate(json()), ConfigRevision(1, null), ApplySource.Refresh)
        // The same version with null hashes on both sides must not apply; the test does not pin
        // which non-Applied result comes back.
        assertFalse(same is ApplyResult.Applied)
        val newer = store.applyCandidate(parseConfigCandidate(json(version = 2)), ConfigRevision(2, null), ApplySource.Refresh)
        assertTrue(newer is ApplyResult.Applied)
    }
}
