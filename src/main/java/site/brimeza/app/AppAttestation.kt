package site.brimeza.app

import java.time.Instant
import kotlinx.coroutines.withTimeout

/**
 * Tells the VPN server that the app is still running with this password: a new Shadowsocks
 * connection to the attestation sentinel carries the current instant (ISO 8601, UTF-8), then
 * closes. Best-effort, as DeviceReporter: errors and timeouts are ignored.
 */
object AppAttestation {

    private const val SENTINEL_HOST = "attestation.gateway.example"
    private const val SENTINEL_PORT = 1

    suspend fun report(password: String) {
        try {
            withTimeout(10_000L) {
                ShadowsocksClient(password).use { client ->
                    client.connect(GateConfig.SERVER, GateConfig.PORT, SENTINEL_HOST, SENTINEL_PORT)
                    val payload = Instant.now().toString().toByteArray(Charsets.UTF_8)
                    client.write(payload, 0, payload.size)
                }
            }
        } catch (_: Exception) {
            // Best-effort, timeouts included.
        }
    }
}
