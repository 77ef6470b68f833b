package io.cloudx.sdk.internal.ads

/** Loads CloudX ads through the auction; its [AuctionResults] are shared by every loader. */
internal class CXAdLoader {
    companion object {
        private val auctionResults = AuctionResults()

        fun getAuctionResults(): AuctionResults = auctionResults
    }
}
