/*
 * Replaces a dnsjava Lookup's resolver with an ExtendedResolver that asks each DNS server of the
 * active network. Every step that yields nothing returns early and leaves the Lookup unchanged.
 */
package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Points the lookup at the active network's DNS servers, over TCP like the resolver it replaces.
 * Where Android reports none, the resolver already set stays.
 */
fun Lookup.prepare(context: Context) {
    // activeNetwork needs API 23, so older devices keep the existing resolver.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
    val network = connectivityManager.activeNetwork ?: return
    val servers = connectivityManager.getLinkProperties(network)?.dnsServers.orEmpty()
    if (servers.isEmpty()) return
    setResolver(ExtendedResolver(servers.map { SimpleResolver(it).apply { setTCP(true) } }.toTypedArray()))
}
