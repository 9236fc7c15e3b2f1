package site.brimeza.app

import android.provider.Settings
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import site.brimeza.host.Gateway

/** The gateway stand-in for all tests, on the ports that GateConfig's settings (pom.xml) name. */
object TestGateway {
    val gateway: Gateway by lazy { Gateway.fromSettings().start() }

    fun user(password: String) = gateway.users.first { it.password == password }

    /** Makes [id] this device's ANDROID_ID. */
    fun device(id: String) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, id)
    }

    /** A trial password from the trial site for [device], which becomes this device's id. */
    fun trial(device: String): String = runBlocking {
        gateway
        device(device)
        TrialProvisioner.request(RuntimeEnvironment.getApplication()).password!!
    }

    /**
     * Whether the local SOCKS5 port refuses connections within two seconds: a closed listening
     * socket goes once the thread blocked in its accept has woken up.
     */
    fun proxyClosed(): Boolean {
        val end = System.currentTimeMillis() + 2_000
        while (runCatching { Socket("127.0.0.1", GateConfig.LOCAL_SOCKS_PORT).close() }.isSuccess) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
        return true
    }

    /** A local server that sends back what it reads. */
    fun echoServer(): ServerSocket = ServerSocket(0).also { server ->
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
    }
}
