package site.brimeza.app

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Valida uma senha Shadowsocks abrindo um túnel real até um site
 * público (ifconfig.me) e mandando uma requisição HTTP mínima. Se a
 * resposta começar com "HTTP/1.1", a senha é válida; qualquer erro ou
 * timeout conta como inválida.
 */
object PasswordValidator {

    private const val TARGET = "ifconfig.me"
    private const val TARGET_PORT = 80

    suspend fun validate(password: String, timeoutMs: Long): Boolean =
        try {
            // The timeout covers connect, write and read together, not each step separately.
            withTimeout(timeoutMs) {
                ShadowsocksClient(password).use { client ->
                    client.connect(GateConfig.SERVER, GateConfig.PORT, TARGET, TARGET_PORT)

                    // Request HTTP/1.1 mínima. "Connection: close" evita keep-alive.
                    val request =
                        "GET /ip HTTP/1.1\r\n" +
                        "Host: $TARGET\r\n" +
                        "Connection: close\r\n" +
                        "User-Agent: BrimeZa\r\n" +
                        "\r\n"
                    // The request is plain ASCII, so the byte count equals the string length.
                    val reqBytes = request.toByteArray(Charsets.US_ASCII)
                    client.write(reqBytes, 0, reqBytes.size)

                    // Lê os primeiros bytes da resposta. Senha certa:
                    // recebe "HTTP/1.1 ...".
                    val buf = ByteArray(64)
                    // A single read is enough: only the first bytes are inspected, and 64 bytes
                    // hold the status line prefix.
                    val n = client.read(buf, 0, buf.size)
                    // A closed stream or empty read means no reply came through the tunnel, so the
                    // password counts as invalid.
                    if (n <= 0) return@withTimeout false
                    val head = String(buf, 0, n, Charsets.US_ASCII)
                    head.startsWith("HTTP/1.1")
                }
            }
        } catch (_: TimeoutCancellationException) {
            false
        } catch (_: Exception) {
            false
        }
}
