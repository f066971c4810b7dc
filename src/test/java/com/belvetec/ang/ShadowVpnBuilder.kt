package com.belvetec.ang

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileOutputStream
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The host's part of a tun: on a JVM `InetAddress.parseNumericAddress` is missing and no system
 * service hands out a descriptor, so the builder records what it is given and establishes one end
 * of a pipe; [apps] is the other, where the phone's apps would send their packets.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addAddress(address: InetAddress, prefixLength: Int): VpnService.Builder = addAddress(address.hostAddress!!, prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addRoute(address: InetAddress, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: InetAddress): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { apps = it[1]; it[0] }

    companion object {
        /** Every address a builder was given, for the tests. */
        val addresses = mutableListOf<String>()
        private var apps: ParcelFileDescriptor? = null

        /** Writes [bytes] into the tun, as an app's packet. */
        fun send(bytes: ByteArray) = FileOutputStream(apps!!.fileDescriptor).write(bytes)
    }
}
