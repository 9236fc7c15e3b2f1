/*
 * Stand-in for the BrimeZa gateway and its trial site, which can't be had here. It speaks what the
 * app speaks: Shadowsocks AEAD (aes-256-gcm) over TCP, each user with a password of their own and
 * found by the key that opens the first chunk (none: closed without a word); the registration,
 * device-report and attestation sentinels; a relay to any other destination, with a setting that
 * sends a named one to this machine, as there is no internet here; and over HTTP the trial site
 * (POST /trial) and /ip. Its only users are the trials it hands out: unpaid, expiring after
 * TRIAL_DAYS. Started by ./start.sh gateway (see README).
 */
package site.brimeza.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.json.JSONObject

class Gateway(val port: Int, val httpPort: Int, val routes: Map<String, String>) {

    class User(val password: String, var accountStatus: String, var expires: Instant) {
        internal val masterKey = evpBytesToKey(password)
        @Volatile var device: String? = null
        @Volatile var lastReport: String? = null
        @Volatile var lastAttestation: String? = null
    }

    val users = CopyOnWriteArrayList<User>()
    private val trials = ConcurrentHashMap<String, User>()
    private val random = SecureRandom()

    fun start(): Gateway {
        val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true, name = "gateway") {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
            }
        }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50)
        http.createContext("/ip") { reply(it, 200, it.remoteAddress.address.hostAddress) }
        http.createContext("/trial") { trial(it) }
        http.start()
        return this
    }

    /** POST /trial {"mac"}: one trial password for a device, 409 for a device that had one. */
    private fun trial(exchange: HttpExchange) {
        val mac = try {
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getString("mac")
        } catch (e: Exception) {
            return reply(exchange, 400, """{"error":"bad request"}""")
        }
        val password = ByteArray(12).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val user = User(password, "trial", Instant.now().plus(TRIAL_DAYS, ChronoUnit.DAYS))
        if (trials.putIfAbsent(mac, user) != null) return reply(exchange, 409, """{"error":"trial already used"}""")
        users += user
        println("trial for device $mac: password $password, expires ${user.expires}")
        reply(exchange, 200, JSONObject().put("password", password).toString())
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val salt = ByteArray(SALT_LEN).also(input::readFully)
        val firstLength = ByteArray(2 + TAG_LEN).also(input::readFully)
        var length = 0
        val found = users.firstNotNullOfOrNull { user ->
            val aead = Aead(subkey(user.masterKey, salt))
            runCatching { aead.open(firstLength) }.getOrNull()?.let { length = it.toLength(); user to aead }
        } ?: return
        val (user, decrypt) = found
        // Treats the first chunk as the address header only, so bytes after the port in that same
        // chunk are dropped. Standard Shadowsocks servers forward them to the destination as the
        // start of the payload.
        val header = DataInputStream(decrypt.open(ByteArray(length + TAG_LEN).also(input::readFully)).inputStream())
        val host = when (header.read()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also(header::readFully)).hostAddress
            3 -> String(ByteArray(header.read()).also(header::readFully), Charsets.UTF_8)
            4 -> InetAddress.getByAddress(ByteArray(16).also(header::readFully)).hostAddress
            else -> return
        }
        val target = "$host:${header.readUnsignedShort()}"
        val output = socket.getOutputStream()
        val responseSalt = ByteArray(SALT_LEN).also(random::nextBytes)
        val encrypt = Aead(subkey(user.masterKey, responseSalt))
        output.write(responseSalt)
        when (target) {
            "register.gateway.example:1" ->
                writeChunk(output, encrypt, register(user, readChunk(input, decrypt)).toString().toByteArray(Charsets.UTF_8))
            "device-report.gateway.example:1" -> {
                user.lastReport = readAll(input, decrypt)
                println("device report: ${user.lastReport}")
            }
            "attestation.gateway.example:1" -> {
                user.lastAttestation = readAll(input, decrypt)
                println("attestation from device ${user.device}: ${user.lastAttestation}")
            }
            else -> relay(routes[target] ?: target, input, decrypt, output, encrypt)
        }
    }

    private fun register(user: User, body: ByteArray?): JSONObject {
        val request = try {
            JSONObject(String(body ?: ByteArray(0), Charsets.UTF_8))
        } catch (e: Exception) {
            return JSONObject().put("status", "error").put("reason", "bad request")
        }
        val mac = request.optString("mac")
        synchronized(this) {
            val verdict = when {
                user.expires.isBefore(Instant.now()) -> JSONObject().put("status", "expired")
                user.device != null && user.device != mac -> JSONObject().put("status", "device_mismatch")
                users.any { it !== user && it.device == mac } -> JSONObject().put("status", "device_password_mismatch")
                else -> {
                    user.device = mac
                    JSONObject().put("status", "ok").put("account_status", user.accountStatus)
                }
            }
            println("registration of device $mac: ${verdict.getString("status")}")
            return verdict.put("expires", user.expires.toString())
        }
    }

    private fun relay(address: String, input: DataInputStream, decrypt: Aead, output: OutputStream, encrypt: Aead) {
        Socket(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()).use { upstream ->
            thread(isDaemon = true) {
                runCatching { while (true) upstream.getOutputStream().write(readChunk(input, decrypt) ?: break) }
                runCatching { upstream.shutdownOutput() }
            }
            val buffer = ByteArray(MAX_CHUNK)
            val from = upstream.getInputStream()
            while (true) {
                val n = from.read(buffer)
                if (n < 0) break
                writeChunk(output, encrypt, buffer.copyOf(n))
            }
        }
    }

    /** AES-256-GCM with a little-endian nonce counter that advances after each sealed or opened message. */
    private class Aead(key: ByteArray) {
        private val key = SecretKeySpec(key, "AES")
        private val nonce = ByteArray(12)

        fun seal(data: ByteArray) = crypt(Cipher.ENCRYPT_MODE, data)
        fun open(data: ByteArray) = crypt(Cipher.DECRYPT_MODE, data)

        private fun crypt(mode: Int, data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(mode, key, GCMParameterSpec(TAG_LEN * 8, nonce))
            val result = cipher.doFinal(data)
            for (i in nonce.indices) if (++nonce[i] != 0.toByte()) break
            return result
        }
    }

    companion object {
        const val TRIAL_DAYS = 3L

        /** A gateway on the ports that the app's settings name, with brimeza.route's destinations. */
        fun fromSettings(): Gateway {
            val port = Integer.getInteger("brimeza.gateway.port", 18443)
            val httpPort = java.net.URI(System.getProperty("brimeza.trial", "http://127.0.0.1:18080/trial")).port
            val route = System.getProperty("brimeza.route", "ifconfig.me:80=127.0.0.1:$httpPort")
            return Gateway(port, httpPort, route.split(',').associate { it.substringBefore('=') to it.substringAfter('=') })
        }
        private const val SALT_LEN = 32
        private const val TAG_LEN = 16
        private const val MAX_CHUNK = 0x3FFF

        private fun ByteArray.toLength() = ((this[0].toInt() and 0xFF) shl 8) or (this[1].toInt() and 0xFF)

        /** One chunk's payload, or null at the end of the stream. */
        private fun readChunk(input: DataInputStream, aead: Aead): ByteArray? {
            val length = ByteArray(2 + TAG_LEN)
            try {
                input.readFully(length)
            } catch (e: EOFException) {
                return null
            }
            // The decrypted length is used as it stands. The Shadowsocks AEAD spec caps it at
            // 0x3FFF with the top two bits zero, and this stub does not check that.
            return aead.open(ByteArray(aead.open(length).toLength() + TAG_LEN).also(input::readFully))
        }

        private fun readAll(input: DataInputStream, aead: Aead): String {
            val all = java.io.ByteArrayOutputStream()
            while (true) all.write(readChunk(input, aead) ?: break)
            return all.toString(Charsets.UTF_8)
        }

        private fun writeChunk(output: OutputStream, aead: Aead, data: ByteArray) {
            output.write(aead.seal(byteArrayOf((data.size shr 8).toByte(), data.size.toByte())) + aead.seal(data))
        }

        /** EVP_BytesToKey with MD5: D1 = MD5(password), D2 = MD5(D1 + password). */
        private fun evpBytesToKey(password: String): ByteArray {
            val bytes = password.toByteArray(Charsets.UTF_8)
            val md5 = MessageDigest.getInstance("MD5")
            val first = md5.digest(bytes)
            return first + md5.digest(first + bytes)
        }

        /** HKDF-SHA1 (RFC 5869) with info "ss-subkey", 32 bytes. */
        private fun subkey(masterKey: ByteArray, salt: ByteArray): ByteArray {
            val info = "ss-subkey".toByteArray(Charsets.US_ASCII)
            val prk = hmac(salt, masterKey)
            val t1 = hmac(prk, info + 1.toByte())
            return (t1 + hmac(prk, t1 + info + 2.toByte())).copyOf(32)
        }

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA1").run { init(SecretKeySpec(key, "HmacSHA1")); doFinal(data) }
    }
}

/** ./start.sh gateway: the ports and the trial site come from the app's own settings (pom.xml). */
fun main() {
    val gateway = Gateway.fromSettings().start()
    println("gateway on 127.0.0.1:${gateway.port}, trial site and /ip on 127.0.0.1:${gateway.httpPort}, routes ${gateway.routes}")
    Thread.currentThread().join()
}
