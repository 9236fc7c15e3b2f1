/*
 * Stand-in for the phone's VpnService.Builder, which Robolectric doesn't shadow: the tun settings
 * are taken as given and establish() hands back the read end of a pipe as the tun descriptor.
 */
package site.brimeza.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class TunBuilderShadow {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation fun setSession(session: String) = builder
    @Implementation fun addAddress(address: String, prefixLength: Int) = builder
    @Implementation fun addRoute(address: String, prefixLength: Int) = builder
    @Implementation fun addDnsServer(address: String) = builder
    @Implementation fun setMtu(mtu: Int) = builder
    @Implementation fun addDisallowedApplication(packageName: String) = builder
    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }
}
