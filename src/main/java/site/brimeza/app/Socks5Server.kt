/*
 * Accepts SOCKS5 CONNECT requests on a loopback port and tunnels each one through a
 * ShadowsocksClient to GateConfig.SERVER, relaying bytes both ways. start binds the socket and
 * runs an accept loop in a shared IO coroutine scope, and each accepted socket gets its own
 * coroutine running handleClient. handleClient reads the handshake, replies with a status, and
 * launches two pump coroutines. stop cancels the scope's job and closes the listening socket,
 * which makes the blocked accept throw and ends the loop.
 */
package site.brimeza.app

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class Socks5Server(private val password: String) {
    private var serverSocket: ServerSocket? = null
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    fun start() {
        // The backlog is 128, and the socket is bound to the loopback address, so only local
        // processes can connect.
        val server = ServerSocket(GateConfig.LOCAL_SOCKS_PORT, 128, InetAddress.getLoopbackAddress())
        serverSocket = server
        scope.launch {
            while (!server.isClosed) {
                // Any accept failure ends the loop, including the one raised when stop closes the
                // socket.
                val s = try { server.accept() } catch (e: Exception) { break }
                scope.launch { handleClient(s) }
            }
        }
    }

    fun stop() {
        // Cancelling the scope's Job cancels the accept loop and every client and pump coroutine
        // launched in it.
        scope.coroutineContext[Job]?.cancel()
        runCatching { serverSocket?.close() }
    }

    private suspend fun handleClient(local: Socket) {
        local.use {
            try {
                local.tcpNoDelay = true
                val input = local.getInputStream()
                val output = local.getOutputStream()
                // The version byte must be 5; any other value, or end of stream (-1), drops the
                // connection without a reply.
                if (input.read() != 5) return
                val methodCount = input.read(); if (methodCount < 0) return
                readExact(input, ByteArray(methodCount))
                // The server answers method 0 (no authentication) whichever methods the client
                // offered.
                output.write(byteArrayOf(5, 0))
                val req = ByteArray(4); if (!readExact(input, req)) return
                // The header is VER CMD RSV ATYP, and only CMD 1 (CONNECT) is accepted. Other
                // commands get reply 7 with a zeroed IPv4 bind address.
                if (req[0].toInt() != 5 || req[1].toInt() != 1) { output.write(byteArrayOf(5,7,0,1,0,0,0,0,0,0)); return }
                // ATYP 1 is IPv4, 3 is a domain name with a one-byte length prefix, and 4 is IPv6.
                // Any other type gets reply 8.
                val host = when (req[3].toInt()) {
                    1 -> { val ip = ByteArray(4); if (!readExact(input, ip)) return; ip.joinToString(".") { (it.toInt() and 0xFF).toString() } }
                    3 -> {
                        val length = input.read(); if (length < 0) return
                        val domain = ByteArray(length); if (!readExact(input, domain)) return
                        String(domain, Charsets.UTF_8)
                    }
                    4 -> {
                        val ip = ByteArray(16); if (!readExact(input, ip)) return
                        InetAddress.getByAddress(ip).hostAddress ?: return
                    }
                    else -> { output.write(byteArrayOf(5,8,0,1,0,0,0,0,0,0)); return }
                }
                val portBytes = ByteArray(2); if (!readExact(input, portBytes)) return
                // The port is big-endian: bytes 0x01 0xBB give 256 + 187 = 443.
                val port = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)
                ShadowsocksClient(password).use { upstream ->
                    try {
                        // connect gets 15 seconds. A timeout sends reply 4, and an exception sends
                        // reply 1.
                        val ok = withTimeoutOrNull(15000) { upstream.connect(GateConfig.SERVER, GateConfig.PORT, host, port) }
                        if (ok == null) { output.write(byteArrayOf(5,4,0,1,0,0,0,0,0,0)); return }
                    } catch (e: Exception) {
                        output.write(byteArrayOf(5,1,0,1,0,0,0,0,0,0)); return
                    }
                    output.write(byteArrayOf(5,0,0,1,0,0,0,0,0,0))
                    val upload = scope.launch { pumpToUpstream(input, upstream) }
                    val download = scope.launch { pumpFromUpstream(upstream, output) }
                    // Only the end of the download side ends the session; upload is then
                    // cancelled, and use closes both the upstream client and the local socket.
                    while (download.isActive) delay(50)
                    upload.cancel()
                    download.cancel()
                }
            } catch (e: Exception) {
            }
        }
    }

    private suspend fun pumpToUpstream(from: InputStream, to: ShadowsocksClient) {
        val b = ByteArray(16 * 1024)
        try {
            while (true) {
                val n = from.read(b); if (n <= 0) break
                to.write(b, 0, n)
            }
        } catch (e: Exception) { }
    }

    private suspend fun pumpFromUpstream(from: ShadowsocksClient, to: OutputStream) {
        val b = ByteArray(16 * 1024)
        try {
            while (true) {
                val n = from.read(b, 0, b.size); if (n <= 0) break
                to.write(b, 0, n)
            }
        } catch (e: Exception) { }
    }

    private fun readExact(input: InputStream, buffer: ByteArray): Boolean {
        var off = 0
        while (off < buffer.size) {
            val n = input.read(buffer, off, buffer.size - off)
            // A count of zero or less means the stream ended before the buffer was full, so the
            // caller abandons the request.
            if (n <= 0) return false
            off += n
        }
        return true
    }
}
