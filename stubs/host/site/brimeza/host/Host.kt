/*
 * Stand-in for Android's part in running the app, on Robolectric: it gives the device its
 * ANDROID_ID, installs the in-memory AndroidKeyStore, starts MainActivity, keeps the main looper
 * running, answers VPN permission requests (granted unless refused) and creates ShadowVpnService
 * from each intent the app starts, as Android would. The launcher and the tests drive the app
 * through it.
 */
package site.brimeza.host

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import site.brimeza.app.MainActivity
import site.brimeza.app.R
import site.brimeza.app.ShadowVpnService

class Host(deviceId: String) {
    val app: Application = RuntimeEnvironment.getApplication()
    private var activityController: ActivityController<MainActivity>? = null
    var service: ServiceController<ShadowVpnService>? = null
        private set
    private var startId = 0
    private var refuseNext = false
    private var toastsSeen = 0
    val toasts = mutableListOf<String>()
    val opened = mutableListOf<Intent>()

    init {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        MemoryKeyStore.install()
    }

    val activity: MainActivity get() = activityController!!.get()
    val status: String get() = activity.findViewById<TextView>(R.id.statusText).text.toString()
    val button: Button get() = activity.findViewById(R.id.toggleButton)
    val dialog: AlertDialog? get() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    fun launch(): Host {
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        return this
    }

    /** Runs the main looper and answers the app until [done] holds (true) or [ms] pass (false). */
    fun runUntil(ms: Long = 20_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            answer()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** Types [text] into the open password dialog and confirms it. */
    fun type(text: String) {
        val dialog = checkNotNull(dialog) { "no password dialog" }
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** The next VPN permission request is refused, as a user who taps "Cancel". */
    fun refuseNextPermission() {
        refuseNext = true
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(Intent())
    }

    fun stop() {
        activityController?.pause()?.stop()?.destroy()
        service?.destroy()
        service = null
    }

    private fun answer() {
        val activityShadow = shadowOf(activity)
        activityShadow.nextStartedActivityForResult?.let { request ->
            val granted = !refuseNext
            refuseNext = false
            // Once granted, VpnService.prepare answers null, as on a phone.
            if (granted) org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
            activityShadow.receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        val appShadow = shadowOf(app)
        generateSequence { appShadow.nextStartedService }.forEach { intent ->
            val current = service ?: Robolectric.buildService(ShadowVpnService::class.java, intent).create()
            service = current
            current.withIntent(intent).startCommand(0, ++startId)
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
        opened += generateSequence { appShadow.nextStartedActivity }.filter { it.action != null }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            toasts += ShadowToast.getTextOfLatestToast()
        }
    }
}
