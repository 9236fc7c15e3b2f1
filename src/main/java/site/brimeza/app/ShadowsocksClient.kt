/*
 * Connects to a Shadowsocks-style server over TCP and exchanges AES-256-GCM framed data. The
 * password is stretched into a master key by an MD5 chain. Each direction derives its own subkey
 * with HKDF-SHA1 from a random 32-byte salt: the outgoing salt is sent in connect, and the
 * incoming salt is read before the first received chunk. Every frame is an encrypted two-byte
 * length followed by an encrypted payload, and each part uses the direction's 12-byte nonce, which
 * is then incremented. connect must run before write or read, because it sets up the streams and
 * the encryption key.
 */
package site.brimeza.app

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Клиент Shadowsocks AEAD-потока (aes-256-gcm) поверх TCP.
 */
class ShadowsocksClient(password: String) : Closeable {

    /**
     * These are assigned only in connect; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var socket: Socket
    private lateinit var input: InputStream
    private lateinit var output: OutputStream

    private val masterKey: ByteArray = evpBytesToKey(password, KEY_LEN)

    /**
     * encryptKey is set in connect, while decryptKey stays null until readChunk sees the server's
     * salt.
     */
    private var encryptKey: SecretKeySpec? = null
    /**
     * Both nonces start at zero under their fresh subkey and advance twice per frame, once for the
     * length and once for the body.
     */
    private val encryptNonce = ByteArray(12)
    private var decryptKey: SecretKeySpec? = null
    private val decryptNonce = ByteArray(12)

    /** Подключение и отправка заголовка Shadowsocks (SOCKS-like адрес назначения). */
    suspend fun connect(server: String, port: Int, targetHost: String, targetPort: Int): Unit =
        withContext(Dispatchers.IO) {
            socket = Socket()
            // Помечаем сокет защищённым от VPN перед подключением,
            // чтобы он шёл в обход туннеля.
            SocketProtector.protect(socket)
            // Disabling Nagle lets small frames such as the address header leave without delay.
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(server, port), 15_000)
            input = socket.getInputStream()
            output = socket.getOutputStream()

            // The salt goes out unencrypted ahead of all chunks, since the server needs it to
            // derive the same subkey.
            val salt = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }
            encryptKey = SecretKeySpec(deriveSubkey(salt), "AES")
            output.write(salt)

            // Первый чанк — заголовок назначения
            val header = buildAddressHeader(targetHost, targetPort)
            // The header is the first AEAD frame, so it uses encrypt nonces 0 and 1.
            writeInternal(header, 0, header.size)
        }

    /** Шифрует и отправляет данные на удалённый хост. */
    suspend fun write(buffer: ByteArray, offset: Int, count: Int): Unit =
        withContext(Dispatchers.IO) {
            writeInternal(buffer, offset, count)
        }

    private fun writeInternal(buffer: ByteArray, offset: Int, count: Int) {
        var sent = 0
        while (sent < count) {
            // For example, count 40000 becomes chunks of 16383, 16383 and 7234; count 0 sends
            // nothing.
            val chunk = minOf(MAX_CHUNK, count - sent)
            writeChunk(buffer, offset + sent, chunk)
            sent += chunk
        }
    }

    private fun writeChunk(data: ByteArray, offset: Int, length: Int) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The length is big-endian, and 0x3FFF needs only 14 bits.
        val lenBytes = byteArrayOf(((length shr 8) and 0xFF).toByte(), (length and 0xFF).toByte())
        cipher.init(Cipher.ENCRYPT_MODE, encryptKey, GCMParameterSpec(128, encryptNonce))
        // The output is the two length bytes plus the 16-byte tag.
        val encLen = cipher.doFinal(lenBytes)
        incrementNonce(encryptNonce)

        val payload = data.copyOfRange(offset, offset + length)
        cipher.init(Cipher.ENCRYPT_MODE, encryptKey, GCMParameterSpec(128, encryptNonce))
        val encPayload = cipher.doFinal(payload)
        incrementNonce(encryptNonce)

        output.write(encLen)
        output.write(encPayload)
    }

    /** Читает и расшифровывает данные со стороны прокси. Возвращает 0 при конце потока. */
    suspend fun read(buffer: ByteArray, offset: Int, count: Int): Int =
        withContext(Dispatchers.IO) {
            // A new chunk is decrypted only once the previous one is drained, so one call returns
            // at most the rest of one chunk and may return fewer than count bytes.
            if (readBufferPos >= readBuffer.size) {
                readBuffer = readChunk()
                readBufferPos = 0
                // An empty result comes from end of stream, and also from a frame whose body has
                // length zero.
                if (readBuffer.isEmpty()) return@withContext 0
            }
            val available = readBuffer.size - readBufferPos
            val n = minOf(available, count)
            System.arraycopy(readBuffer, readBufferPos, buffer, offset, n)
            readBufferPos += n
            n
        }

    private var readBuffer = ByteArray(0)
    private var readBufferPos = 0

    private fun readChunk(): ByteArray {
        if (decryptKey == null) {
            val salt = ByteArray(SALT_LEN)
            // The first call reads the server's 32-byte salt before any frame.
            if (!readExact(salt)) return ByteArray(0)
            decryptKey = SecretKeySpec(deriveSubkey(salt), "AES")
        }
        // Длина
        // The encrypted length is two bytes followed by a 16-byte tag, 18 bytes in all.
        val encLen = ByteArray(2 + TAG_LEN)
        if (!readExact(encLen)) return ByteArray(0)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, decryptKey, GCMParameterSpec(128, decryptNonce))
        // A failed tag check throws from doFinal, and the exception reaches the caller of read.
        val lenBytes = cipher.doFinal(encLen)
        incrementNonce(decryptNonce)
        // For example, bytes 0x01 0x2C give 300, so the body read below is 316 bytes.
        val length = ((lenBytes[0].toInt() and 0xFF) shl 8) or (lenBytes[1].toInt() and 0xFF)

        // Тело
        val encBody = ByteArray(length + TAG_LEN)
        if (!readExact(encBody)) return ByteArray(0)
        cipher.init(Cipher.DECRYPT_MODE, decryptKey, GCMParameterSpec(128, decryptNonce))
        val body = cipher.doFinal(encBody)
        incrementNonce(decryptNonce)
        return body
    }

    private fun readExact(buf: ByteArray): Boolean {
        var read = 0
        while (read < buf.size) {
            val n = input.read(buf, read, buf.size - read)
            // Short reads loop; a return of zero or less counts as end of stream.
            if (n <= 0) return false
            read += n
        }
        return true
    }

    private fun deriveSubkey(salt: ByteArray): ByteArray {
        // HKDF-SHA1(salt, master_key, "ss-subkey") — sub-key length 32
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(salt, "HmacSHA1"))
        // This is the extract step: PRK = HMAC(salt, masterKey).
        val prk = mac.doFinal(masterKey)

        val info = "ss-subkey".toByteArray(Charsets.US_ASCII)
        mac.init(SecretKeySpec(prk, "HmacSHA1"))
        var t = ByteArray(0)
        val okm = ByteArray(KEY_LEN)
        var offset = 0
        var counter = 1.toByte()
        // Each round is T(i) = HMAC(PRK, T(i-1) | info | i); SHA-1 yields 20 bytes, so two rounds
        // give 20 + 12 = 32.
        while (offset < KEY_LEN) {
            mac.reset()
            mac.update(t)
            mac.update(info)
            mac.update(counter)
            t = mac.doFinal()
            val toCopy = minOf(t.size, KEY_LEN - offset)
            System.arraycopy(t, 0, okm, offset, toCopy)
            offset += toCopy
            counter++
        }
        return okm
    }

    /**
     * This is a little-endian counter with carry: ff 00 … becomes 00 01 ….
     */
    private fun incrementNonce(nonce: ByteArray) {
        for (i in nonce.indices) {
            nonce[i]++
            if (nonce[i].toInt() != 0) break
        }
    }

    private fun buildAddressHeader(host: String, port: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val ipPattern = Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")
        if (host.matches(ipPattern)) {
            val octets = host.split(".").map { it.toInt() }
            // Некорректный IPv4 (октет > 255) отправляется как доменное имя
            if (octets.size == 4 && octets.all { it in 0..255 }) {
                out.write(0x01)
                octets.forEach { out.write(it) }
                out.write((port shr 8) and 0xFF)
                out.write(port and 0xFF)
                return out.toByteArray()
            }
        }
        // The domain form is type 0x03, one length byte, the UTF-8 host bytes, then the big-endian
        // port.
        out.write(0x03)
        val hb = host.toByteArray(Charsets.UTF_8)
        out.write(hb.size)
        out.write(hb)
        out.write((port shr 8) and 0xFF)
        out.write(port and 0xFF)
        return out.toByteArray()
    }

    /** Derive 256-bit key from password using EVP_BytesToKey (MD5, iter=1). */
    private fun evpBytesToKey(password: String, keyLen: Int): ByteArray {
        val pass = password.toByteArray(Charsets.UTF_8)
        val md5 = MessageDigest.getInstance("MD5")
        val result = ByteArrayOutputStream()
        var block = ByteArray(0)
        // Each round hashes the previous digest followed by the password; two 16-byte MD5 rounds
        // reach 32 bytes.
        while (result.size() < keyLen) {
            md5.reset()
            md5.update(block)
            md5.update(pass)
            block = md5.digest()
            result.write(block)
        }
        // copyOf trims the output when keyLen is not a multiple of 16.
        return result.toByteArray().copyOf(keyLen)
    }

    override fun close() {
        // runCatching swallows close errors, including the one raised when connect never assigned
        // the socket.
        runCatching { socket.close() }
    }

    companion object {
        private const val KEY_LEN = 32   // aes-256-gcm
        private const val SALT_LEN = 32
        private const val TAG_LEN = 16
        private const val MAX_CHUNK = 0x3FFF  // 16383 bytes
    }
}
