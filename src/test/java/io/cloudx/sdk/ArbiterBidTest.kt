/*
 * Checks how highestPlaintextBid ranks CloudXArbiterBid entries by revenue per impression, which
 * bids it leaves out, and when it returns null.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArbiterBidTest {

    @Test
    fun highestPlaintextBidComparesRevenuePerImpression() {
        // A CPM of 2.5 is 0.0025 per impression, more than LevelPlay's 0.002.
        val pubmatic = CloudXArbiterBid.pubmatic(2.5)
        val levelPlay = CloudXArbiterBid.levelPlay("ironsource", 0.002, "exact")
        // assertSame checks identity, so the very bid object that wins is returned, whatever its
        // place in the list.
        assertSame(pubmatic, highestPlaintextBid(listOf(levelPlay, pubmatic)))

        // A manual AdMob price counts as given.
        val manual = CloudXArbiterBid.adMob("ca-app-pub-1/1", manualRevenuePerImpressionUSD = 0.01)
        // 0.01 per impression beats PubMatic's 0.0025.
        assertSame(manual, highestPlaintextBid(listOf(pubmatic, manual)))
    }

    @Test
    fun unpricedAdMobAndGamBidsUseTheRealizedPriceOrLose() {
        val adMob = CloudXArbiterBid.adMob("ca-app-pub-1/2")
        val gam = CloudXArbiterBid.gam("/1/gam")
        val pubmatic = CloudXArbiterBid.pubmatic(1.0)

        // Unpriced AdMob and GAM bids lose to any priced bid. With no priced bid at all, the
        // result is null.
        assertSame(pubmatic, highestPlaintextBid(listOf(adMob, gam, pubmatic)))
        assertNull(highestPlaintextBid(listOf(adMob, gam)))

        val store = RealizedPriceStore().apply { record("ca-app-pub-1/2", 3.0) }
        // The store, given as the second argument, records a realized price for the AdMob unit.
        // That bid now beats PubMatic's CPM of 1.0, which is 0.001 per impression.
        assertSame(adMob, highestPlaintextBid(listOf(adMob, gam, pubmatic), store))
    }

    @Test
    fun invalidManualPriceIsDropped() {
        val negative = CloudXArbiterBid.gam("/1/gam", manualRevenuePerImpressionUSD = -1.0)
        val blankUnit = CloudXArbiterBid.adMob(" ", manualRevenuePerImpressionUSD = 0.5)
        // A negative manual price and a blank ad unit id each drop their bid, leaving nothing to
        // rank.
        assertNull(highestPlaintextBid(listOf(negative, blankUnit)))
    }
}
