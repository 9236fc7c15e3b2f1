/*
 * Drives the whole app end to end on Robolectric. Each test builds a Host for a named device id,
 * which sets ANDROID_ID, and launches MainActivity. The test then polls with runUntil while the
 * host answers permission requests and starts ShadowVpnService. Passwords come from the shared
 * TestGateway, so gateway state such as which device holds a password lasts across tests, and
 * distinct device names keep the tests apart. tearDown stops the host and waits for the local
 * SOCKS5 port to close, so the next test can listen on it.
 */
package site.brimeza.app

import hev.htproxy.TProxyService
import java.io.DataInputStream
import java.io.File
import java.net.Socket
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.brimeza.app.TestGateway.trial
import site.brimeza.app.TestGateway.user
import site.brimeza.host.Host

/** The app's jobs through MainActivity and ShadowVpnService, on the Robolectric host, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private var host: Host? = null

    @After
    fun tearDown() {
        host?.stop()
        // The result is ignored here: the call only waits up to two seconds for the port to stop
        // accepting.
        TestGateway.proxyClosed()
    }

    /** A host for [device], readied by [before], that has launched the app. */
    private fun start(device: String, before: (Host) -> Unit = {}) =
        Host(device).also { host = it; TestGateway.gateway; before(it) }.launch()

    /**
     * The app counts as connected only when the activity's status text and
     * ShadowVpnService.isRunning agree. runUntil gives up after its default 20 seconds.
     */
    private fun Host.connected() = runUntil { status == "BrimeZa: подключено" && ShadowVpnService.isRunning }

    @Test
    fun firstStartFetchesTrialSavesItAndConnects() {
        val host = start("app-first")
        val launch = host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("BrimeZa: отключено", host.status)
        assertEquals("Подключиться", host.button.text)

        // No password is saved for this device, so connecting has to go through a trial fetched
        // from the gateway.
        assertTrue(host.connected())
        assertEquals("Отключиться", host.button.text)
        val password = PasswordStore.tryLoad(host.app)!!
        assertEquals("trial", user(password).accountStatus)
        // The app also opens the payment page for a trial account. host.opened collects only
        // started activities that have an action.
        assertTrue(host.runUntil { host.opened.any { it.dataString == "https://payment.example" } })
    }

    @Test
    fun savedPasswordConnectsWithoutDialog_andServiceBringsUpTunnel() {
        val password = trial("app-saved")  // this device has had its trial
        // The password is saved before launch, so MainActivity finds it at startup.
        val host = start("app-saved") { PasswordStore.save(it.app, password) }
        assertTrue(host.connected())
        assertNull(host.dialog)

        val service = host.service!!.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // TProxyService is the stub engine and only records what it was started with. These checks
        // show that the service wrote a config naming port 10808 and handed over a valid
        // descriptor.
        assertTrue(File(TProxyService.configPath!!).readText().contains("port: 10808"))
        assertTrue(TProxyService.tunFd >= 0)
        // The device report must carry this device id, and the attestation only needs to have
        // arrived.
        assertTrue(host.runUntil { user(password).lastReport == "app-saved" && user(password).lastAttestation != null })
        TestGateway.echoServer().use { echo ->
            Socket("127.0.0.1", GateConfig.LOCAL_SOCKS_PORT).use { socket ->
                val input = DataInputStream(socket.getInputStream())
                socket.getOutputStream().write(byteArrayOf(5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte(), 7))
                // Skips the 2-byte method reply and the 10-byte connect reply, so the next byte is
                // the 7 echoed back through the gateway.
                input.readFully(ByteArray(12))
                assertEquals(7, input.read())
            }
        }
    }

    @Test
    fun noTrialShowsDialogUntilRightPassword() {
        val password = trial("app-dialog")
        val host = start("app-dialog")
        assertTrue(host.runUntil { host.dialog != null })
        // An empty password and then a wrong one each leave the dialog open, each with its own
        // toast.
        host.type("")
        assertTrue(host.runUntil { host.toasts.lastOrNull() == "Пароль не может быть пустым" && host.dialog != null })
        host.type("wrong password")
        assertTrue(host.runUntil { host.toasts.lastOrNull() == "Неверный пароль или сервер недоступен" && host.dialog != null })
        host.type(password)
        assertTrue(host.connected())
        assertEquals(password, PasswordStore.tryLoad(host.app))
    }

    @Test
    fun expiredAndForeignPasswordsAreRefusedWithTheirMessages() {
        val expired = trial("app-expired")
        // Expiry is moved one second into the past on the gateway's record before the app checks
        // the password.
        user(expired).expires = Instant.now().minusSeconds(1)
        var host = start("app-expired") { PasswordStore.save(it.app, expired) }
        assertTrue(host.runUntil { host.toasts.any { it.startsWith("Срок действия пароля истёк") } })
        assertTrue(host.runUntil { host.opened.any { it.dataString == "https://payment.example" } })
        host.stop()

        val foreign = trial("app-foreign")
        // The check from app-foreign binds the password to that device, so a host with another
        // device id must be refused.
        runBlocking { DeviceRegistration.check(host.app, foreign) }  // binds it to app-foreign
        host = start("app-other-device") { PasswordStore.save(it.app, foreign) }
        assertTrue(host.runUntil { host.toasts.any { it.startsWith("Этот пароль уже привязан к другому устройству") } })
        assertFalse(ShadowVpnService.isRunning)
    }

    @Test
    fun toggleAndRevokeTearTheTunnelDown() {
        val host = start("app-toggle")
        assertTrue(host.connected())
        host.button.performClick()
        assertTrue(host.runUntil { host.status == "BrimeZa: отключено" && host.service == null })
        assertEquals("Подключиться", host.button.text)
        assertTornDown()

        host.button.performClick()
        assertTrue(host.connected())
        // onRevoke, as when the system withdraws the VPN, must end in the same teardown as the
        // button.
        host.service!!.get().onRevoke()
        assertTrue(host.runUntil { host.status == "BrimeZa: отключено" && host.service == null })
        assertTornDown()
    }

    /**
     * Teardown means three things: the service flag is off, the stub engine was stopped
     * (configPath cleared) and the local SOCKS5 port refuses connections within two seconds.
     */
    private fun assertTornDown() {
        assertFalse(ShadowVpnService.isRunning)
        assertNull(TProxyService.configPath)
        assertTrue(TestGateway.proxyClosed())
    }

    @Test
    fun refusedVpnPermissionStartsNoTunnel() {
        // The next permission request comes back RESULT_CANCELED instead of RESULT_OK.
        val host = start("app-refused") { it.refuseNextPermission() }
        assertTrue(host.runUntil { host.toasts.contains("Без разрешения VPN подключиться нельзя") })
        assertNull(host.service)
        assertFalse(ShadowVpnService.isRunning)
    }

    @Test
    fun passwordStoreSavesLoadsAndClears() {
        // Only the Application is used here; no activity is launched.
        val app = Host("app-store").app
        assertNull(PasswordStore.tryLoad(app))
        PasswordStore.save(app, "secret")
        assertEquals("secret", PasswordStore.tryLoad(app))
        PasswordStore.clear(app)
        assertNull(PasswordStore.tryLoad(app))
    }

    @Test
    fun daysRemainingRoundsUpAndClampsAtZero() {
        val inDays = { seconds: Long -> RegistrationResult(RegistrationStatus.OK, expires = Instant.now().plusSeconds(seconds).toString()).daysRemaining }
        // 90,000 s is 25 hours, about 1.04 days, which rounds up to 2. Minus 90,000 s clamps to 0.
        assertEquals(2, inDays(90_000))
        assertEquals(0, inDays(-90_000))
        // An expiry that is not an ISO instant gives null rather than an exception.
        assertNull(RegistrationResult(RegistrationStatus.OK, expires = "soon").daysRemaining)
        // Only the lowercase "trial" that the gateway sends counts as a trial.
        assertFalse(RegistrationResult(RegistrationStatus.OK, accountStatus = "Trial").isTrial)
    }
}
