/*
 * The app's start on its Robolectric host (./start.sh app): boots MainActivity through Host and
 * lets the user act on it from standard input. A line typed while the password dialog is open is
 * typed into it and confirmed; "tap" presses the toggle button; "deny" refuses the next VPN
 * permission request; end of input stops the app. It prints the status and button text, each
 * toast, the dialog and each activity the app opens, as they change.
 */
package site.brimeza.host

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val host = Host(System.getProperty("brimeza.device", "device-1")).launch()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine(lines::put)
            lines.put(END)
        }
        var shown = ""
        var toastsShown = 0
        var openedShown = 0
        var dialogShown: android.app.AlertDialog? = null
        while (true) {
            host.runUntil(100)
            val screen = "[${host.status}] [${host.button.text}]"
            if (screen != shown) println(screen).also { shown = screen }
            host.toasts.drop(toastsShown).forEach { println("toast: $it") }
            toastsShown = host.toasts.size
            host.opened.drop(openedShown).forEach { println("opened: ${it.action} ${it.dataString}") }
            openedShown = host.opened.size
            val dialog = host.dialog
            if (dialog !== dialogShown) {
                dialogShown = dialog
                if (dialog != null) println("dialog: ${org.robolectric.Shadows.shadowOf(dialog).message} (type the password)")
            }
            val line = lines.poll(100, TimeUnit.MILLISECONDS) ?: continue
            when {
                line === END -> break
                dialog != null -> host.type(line)
                line.isBlank() -> {}
                line.trim() == "tap" -> host.button.performClick()
                line.trim() == "deny" -> host.refuseNextPermission()
                else -> println("? tap | deny | a password while the dialog is open")
            }
        }
        host.stop()
        host.runUntil(100)
    }

    companion object {
        private val END = String(charArrayOf('\u0004'))
    }
}

fun main() {
    val result = JUnitCore().run(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
