/*
 * Presents resolved addresses as a read-only list and adds a DnsOrigin built from the hostname and
 * pinned flag.
 */
package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress

internal class ResolvedAnswers(
    hostname: String,
    pinned: Boolean,
    private val addresses: List<InetAddress>
) : AbstractList<InetAddress>() {
    val origin = DnsOrigin(hostname, pinned)
    override val size get() = addresses.size
    override fun get(index: Int) = addresses[index]
}
