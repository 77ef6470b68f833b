/*
 * Runs parseConfig on JSON built by json() and checks which bidders, ad units, load plans and
 * revision survive parsing. A document without an auction endpoint, or text that is not JSON,
 * fails with NETWORK_INVALID_RESPONSE.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigParserTest {

    /**
     * auction holds the whole auctionEndpointUrl entry including its trailing comma, so passing ""
     * removes the field and leaves valid JSON. version fills both revision fields (v and h
     * "hash-<version>"), and initData sets the GoogleWaterfall bidder's key. The document also
     * carries an unknown network (NoSuchNetwork) and an unknown format (holo).
     */
    private fun json(auction: String = "\"auctionEndpointUrl\": \"http://127.0.0.1:1/auction\",", version: Int = 1, initData: String = "a") = """
        {
          $auction
          "revision": {"v": $version, "h": "hash-$version"},
          "bidders": [{"networkName": "GoogleWaterfall", "initData": {"key": "$initData"}, "tokenMaxAgeMs": 5000},
                      {"networkName": "NoSuchNetwork"}],
          "mediators": [{"mediatorName": "applovin"}],
          "adUnits": [
            {"id": "b1", "name": "Banner", "format": "mrec", "refreshRateMillis": 15000},
            {"id": "i1", "format": "interstitial", "loadPlan": {
               "groups": [{"mediators": [{"mediatorName": "applovin", "mediatorDisplayName": "AppLovin", "timeoutMs": 900}]}]}},
            {"id": "x1", "format": "holo"}
          ]
        }
    """

    @Test
    fun parsesBiddersAdUnitsLoadPlansAndRevision() {
        val config = (parseConfig(json()) as CXResult.Success).value
        // The NoSuchNetwork bidder is dropped, leaving GoogleWaterfall as the only key.
        assertEquals(setOf(AdNetwork.GoogleWaterfall), config.bidders.keys)
        assertEquals(5000L, config.bidders[AdNetwork.GoogleWaterfall]!!.tokenMaxAgeMs)
        assertEquals("a", config.bidders[AdNetwork.GoogleWaterfall]!!.initData.getString("key"))
        // Format "mrec" parses to the MREC subtype; with no loadPlan in the JSON the field is
        // null.
        val banner = config.adUnits["b1"] as Config.AdUnit.AdView.MREC
        assertEquals(15000, banner.refreshRateMillis)
        assertNull(banner.loadPlan)
        val attempt = config.adUnits["i1"]!!.loadPlan!!.groups.single().mediators.single()
        // The attempt keeps the mediator name and turns timeoutMs 900 into the Long 900L.
        assertEquals("applovin" to 900L, attempt.mediatorName to attempt.timeoutMs)
        // Unit x1 with format "holo" is left out of adUnits, and the test shows no failure for it.
        assertEquals(setOf("b1", "i1"), config.adUnits.keys)
        assertEquals(ConfigRevision(1, "hash-1"), config.configRevision)
    }

    @Test
    fun aConfigWithoutAuctionEndpointFailsForGood() {
        val error = (parseConfig(json(auction = "")) as CXResult.Failure).error
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, error.code)
        // The missing endpoint is identified by the cause type, since the error code is the same
        // as for malformed text.
        assertTrue(error.cause is MissingAuctionEndpointException)
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, (parseConfig("not json") as CXResult.Failure).error.code)
    }
}
