/*
 * Checks the app's network classes directly against the shared TestGateway, with no activity
 * involved: trial provisioning, password validation, registration verdicts, the Shadowsocks client
 * and the local SOCKS5 server. Suspend calls run under runBlocking. TestGateway.trial and device
 * rewrite ANDROID_ID, so the order of calls inside a test decides which device the gateway sees.
 * tearDown stops any SOCKS5 server and waits until its port refuses connections.
 */
package site.brimeza.app

import java.io.DataInputStream
import java.net.Socket
import java.time.Instant
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import site.brimeza.host.Gateway
import site.brimeza.app.TestGateway.device
import site.brimeza.app.TestGateway.echoServer
import site.brimeza.app.TestGateway.trial
import site.brimeza.app.TestGateway.user

/** The app's network classes against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val app = RuntimeEnvironment.getApplication()
    private var socks: Socks5Server? = null

    @After
    fun tearDown() {
        socks?.stop()
        TestGateway.proxyClosed()
    }

    @Test
    fun trialSiteGivesOneTrialPerDevice() = runBlocking {
        trial("net-trial")
        // trial() has just used this device id, so a second request for it is refused.
        val second = TrialProvisioner.request(app)
        assertFalse(second.success)
        assertEquals(null, second.password)
    }

    @Test
    fun validatorAcceptsTrialPasswordAndRejectsWrongOne() = runBlocking {
        assertTrue(PasswordValidator.validate(trial("net-validate"), 12_000))
        assertFalse(PasswordValidator.validate("wrong password", 12_000))
    }

    @Test
    fun registrationVerdicts() = runBlocking {
        val first = trial("net-reg-a")
        // The first check binds the password to net-reg-a. Its expiry is just under 3 days ahead,
        // and rounding up gives exactly TRIAL_DAYS.
        val ok = DeviceRegistration.check(app, first)
        assertEquals(RegistrationStatus.OK, ok.status)
        assertTrue(ok.isTrial)
        assertEquals(Gateway.TRIAL_DAYS.toInt(), ok.daysRemaining)
        // An OK verdict has no message for the user.
        assertEquals("", DeviceRegistration.describeForUser(ok))

        val second = trial("net-reg-b")
        // trial("net-reg-b") switched ANDROID_ID, so the first password is now checked from
        // another device.
        val mismatch = DeviceRegistration.check(app, first)
        assertEquals(RegistrationStatus.DEVICE_MISMATCH, mismatch.status)
        assertTrue(DeviceRegistration.describeForUser(mismatch).startsWith("Этот пароль уже привязан к другому устройству"))
        // The check binds the second password to net-reg-b.
        assertEquals(RegistrationStatus.OK, DeviceRegistration.check(app, second).status)

        val third = trial("net-reg-c")
        // Back on net-reg-b, which the second password already holds, so the third password is
        // refused for this device.
        device("net-reg-b")
        val otherPassword = DeviceRegistration.check(app, third)
        assertEquals(RegistrationStatus.DEVICE_PASSWORD_MISMATCH, otherPassword.status)
        assertTrue(DeviceRegistration.describeForUser(otherPassword).startsWith("Это устройство уже привязано к другому паролю"))

        // The gateway tests expiry before device binding, so EXPIRED wins even though the device
        // clash still applies.
        user(third).expires = Instant.now().minusSeconds(60)
        val expired = DeviceRegistration.check(app, third)
        assertEquals(RegistrationStatus.EXPIRED, expired.status)
        assertEquals(user(third).expires.toString(), expired.detail)
        assertTrue(DeviceRegistration.describeForUser(expired).startsWith("Срок действия пароля истёк"))

        // A wrong password: the gateway closes without a word, and an empty reply is no JSON.
        val error = DeviceRegistration.check(app, "wrong password")
        assertEquals(RegistrationStatus.ERROR, error.status)
        assertEquals("Не удалось проверить пароль: ${error.detail}", DeviceRegistration.describeForUser(error))
    }

    @Test
    fun shadowsocksCarriesLargePayloadsToIpv4AndDomainDestinations() = runBlocking {
        val password = trial("net-ss")
        echoServer().use { echo ->
            for (host in listOf("127.0.0.1", "localhost")) {
                // 40,000 bytes is more than the 0x3FFF (16,383) chunk limit, so the data has to
                // cross in several chunks each way.
                val payload = Random.nextBytes(40_000)
                ShadowsocksClient(password).use { client ->
                    client.connect(GateConfig.SERVER, GateConfig.PORT, host, echo.localPort)
                    client.write(payload, 0, payload.size)
                    val back = ByteArray(payload.size)
                    var got = 0
                    // One read may return only part of the data, so the loop runs until the array
                    // is full, and each read must make progress.
                    while (got < back.size) got += client.read(back, got, back.size - got).also { assertTrue(it > 0) }
                    assertArrayEquals(payload, back)
                }
            }
        }
    }

    @Test
    fun socks5RelaysThroughGatewayAndRefusesWhatItCannot() {
        socks = Socks5Server(trial("net-socks")).also { it.start() }
        echoServer().use { echo ->
            val port = byteArrayOf((echo.localPort shr 8).toByte(), echo.localPort.toByte())
            // Covers address types 1 (IPv4), 3 (the 9-byte domain "localhost") and 4 (IPv6 ::1,
            // fifteen zero bytes then 1).
            val addresses = listOf(
                byteArrayOf(1, 127, 0, 0, 1),
                byteArrayOf(3, 9) + "localhost".toByteArray(),
                byteArrayOf(4) + ByteArray(15) + 1,
            )
            for (address in addresses) {
                // Reply code 0 is "succeeded" in SOCKS5, and "ping" must then come back through
                // the relay.
                assertEquals(0, socksReply(byteArrayOf(5, 1, 0) + address + port) { input, output ->
                    output.write("ping".toByteArray())
                    assertEquals("ping", String(ByteArray(4).also(input::readFully)))
                })
            }
        }
        // Command 2 (BIND) must get 7, "command not supported". Address type 9 must get 8,
        // "address type not supported".
        assertEquals(7, socksReply(byteArrayOf(5, 2, 0, 1, 127, 0, 0, 1, 0, 80)))
        assertEquals(8, socksReply(byteArrayOf(5, 1, 0, 9, 127, 0, 0, 1, 0, 80)))
    }

    /** Greets the proxy, sends [request] and returns the reply code, then runs [then] on the stream. */
    private fun socksReply(request: ByteArray, then: (DataInputStream, java.io.OutputStream) -> Unit = { _, _ -> }): Int =
        Socket("127.0.0.1", GateConfig.LOCAL_SOCKS_PORT).use { socket ->
            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            // Greeting: version 5, one method, no authentication. The proxy must choose method 0.
            output.write(byteArrayOf(5, 1, 0))
            assertArrayEquals(byteArrayOf(5, 0), ByteArray(2).also(input::readFully))
            output.write(request)
            // Reads a fixed 10 bytes, the size of a reply with an IPv4 bound address, for refusals
            // as well. reply[1] is the reply code.
            val reply = ByteArray(10).also(input::readFully)
            then(input, output)
            reply[1].toInt()
        }
}
