package site.brimeza.app

import android.content.Context
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Reports the device id to the VPN server.
 *
 * A new Shadowsocks connection is opened to a sentinel host/port that the
 * server recognizes, the device id is written as UTF-8 and the connection
 * is closed.
 */
object DeviceReporter {

    private const val SENTINEL_HOST = "device-report.gateway.example"
    /**
     * Only the host/port pair is meant to mark this as a report; no data is forwarded there.
     */
    private const val SENTINEL_PORT = 1

    /**
     * Sends the current device id to the VPN server.
     * Errors and timeouts are ignored.
     */
    suspend fun report(context: Context, password: String) {
        val deviceId = DeviceIdentity.getDeviceId(context)
        try {
            // Shorter than the registration timeout since nothing is read back; the write alone
            // decides success.
            withTimeout(10_000L) {
                ShadowsocksClient(password).use { client ->
                    client.connect(
                        GateConfig.SERVER, GateConfig.PORT,
                        SENTINEL_HOST, SENTINEL_PORT
                    )
                    val payload = deviceId.toByteArray(Charsets.UTF_8)
                    // Raw device id with no framing or JSON, unlike registration; the server gets
                    // only these bytes before the connection closes.
                    client.write(payload, 0, payload.size)
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Silent; reporting is best-effort.
        } catch (_: Exception) {
            // Same — best-effort.
        }
    }
}
