/*
 * Reads the active network from ConnectivityManager and reduces it to a DeviceNetworkSnapshot:
 * whether a network is present, one transport label, whether it is metered and whether it is
 * validated.
 */
package com.garlalin.agent.android.tools

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class AndroidDeviceNetworkInfoProvider(
    private val context: Context,
) : DeviceNetworkInfoProvider {
    @androidx.annotation.RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    override fun snapshot(): DeviceNetworkSnapshot? {
        // Without a ConnectivityManager there is nothing to report, so the caller gets null rather
        // than an offline snapshot.
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val activeNetwork = connectivityManager.activeNetwork
        // Having no active network and having no capabilities both leave capabilities null, and
        // the snapshot treats that as disconnected.
        val capabilities = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }

        return DeviceNetworkSnapshot(
            isConnected = capabilities != null,
            transport =
                when {
                    capabilities == null -> "offline"
                    // Only the first matching transport is named, so a network carrying both Wi-Fi
                    // and VPN transports is labelled "wifi".
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
                    else -> "other"
                },
            isMetered = connectivityManager.isActiveNetworkMetered,
            isValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
        )
    }
}
