/*
 * Runs a device VPN whose traffic is handed to a local SOCKS5 proxy, gated by a server-side
 * registration check on a password. A connect intent starts the foreground notification and
 * launches connect on a background coroutine scope. connect checks registration, builds the tun
 * interface, starts the proxy, then starts the tunnel engine with a YAML config and the tun file
 * descriptor. Two timers share the scope: a per-minute attest-and-recheck loop that tears
 * everything down once the registration is no longer valid, and, for trials, a one-hour timer that
 * rebuilds the tunnel through connect again. stopTunnel cancels both timers before tearing down.
 */
package site.brimeza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.widget.Toast
import androidx.core.app.NotificationCompat
import hev.htproxy.TProxyService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShadowVpnService : VpnService() {

  companion object {
    const val ACTION_CONNECT = "site.brimeza.app.CONNECT"
    const val ACTION_DISCONNECT = "site.brimeza.app.DISCONNECT"
    const val EXTRA_PASSWORD = "password"

    private const val NOTIFICATION_CHANNEL_ID = "brimeza_vpn"
    private const val NOTIFICATION_ID = 1

    private const val TUNNEL_ADDRESS = "198.18.0.1"
    private const val TUNNEL_PREFIX = 24
    private const val DNS_ADDRESS = "198.18.0.2"

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour; ATTEST_INTERVAL_MS is one minute.
     */
    private const val HOURLY_BREAK_MS = 60 * 60 * 1_000L
    private const val ATTEST_INTERVAL_MS = 60_000L

    /** Told of each change of isRunning, so that the screen's status text follows the tunnel. */
    @Volatile var onRunningChanged: (() -> Unit)? = null

    @Volatile var isRunning: Boolean = false
      private set(value) { field = value; onRunningChanged?.invoke() }
  }

  private var vpnInterface: ParcelFileDescriptor? = null
  private var socks5Server: Socks5Server? = null
  /**
   * A plain Job rather than a SupervisorJob, so a failing child cancels the whole scope; it is
   * cancelled only in onDestroy.
   */
  private val scope = CoroutineScope(Dispatchers.IO + Job())
  private var periodicJob: Job? = null
  private var hourlyBreakJob: Job? = null
  private var password: String? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_CONNECT -> {
        // With no password, nothing is started. A null intent or unknown action also falls through
        // to START_STICKY without doing anything.
        val pw = intent.getStringExtra(EXTRA_PASSWORD) ?: return START_STICKY
        startForeground(NOTIFICATION_ID, buildNotification())
        scope.launch { connect(pw) }
        return START_STICKY
      }
      ACTION_DISCONNECT -> {
        stopTunnel()
        // START_NOT_STICKY keeps the system from recreating the service after a user disconnect.
        return START_NOT_STICKY
      }
    }
    return START_STICKY
  }

  /**
   * Trials open the payment site on every run, including each hourly reconnect.
   */
  suspend fun connect(pw: String) {
    password = pw

    val reg = DeviceRegistration.check(this, pw)
    if (reg.status != RegistrationStatus.OK) {
      withContext(Dispatchers.Main) {
        Toast.makeText(this@ShadowVpnService, DeviceRegistration.describeForUser(reg), Toast.LENGTH_LONG).show()
      }
      if (reg.status == RegistrationStatus.EXPIRED) {
        DeviceRegistration.openPaymentSite(this)
      }
      stopTunnel()
      return
    }
    if (reg.isTrial) {
      // Open the payment site before the tunnel is established.
      DeviceRegistration.openPaymentSite(this)
    }

    startTunnel(pw)
    // With no tun interface the service has already stopped; nothing is reported or scheduled.
    if (!isRunning) return
    DeviceReporter.report(this, pw)

    // Attest every minute and re-check the registration; stop the tunnel
    // once it is no longer valid.
    AppAttestation.report(pw)
    // The first recheck comes one minute after start. stopTunnel cancels this very job, and break
    // ends the loop right away.
    periodicJob = scope.launch {
      while (true) {
        delay(ATTEST_INTERVAL_MS)
        AppAttestation.report(pw)
        val current = DeviceRegistration.check(this@ShadowVpnService, pw)
        if (current.status != RegistrationStatus.OK) {
          withContext(Dispatchers.Main) {
            Toast.makeText(this@ShadowVpnService, DeviceRegistration.describeForUser(current), Toast.LENGTH_LONG).show()
          }
          if (current.status == RegistrationStatus.EXPIRED) {
            DeviceRegistration.openPaymentSite(this@ShadowVpnService)
          }
          stopTunnel()
          break
        }
      }
    }

    // Trial-only: restart the tunnel after an hour.
    if (reg.isTrial) {
      // The loop body runs once: after an hour, if the tunnel is still up, it is torn down without
      // stopping the service, and connect rechecks registration and builds it again.
      hourlyBreakJob = scope.launch {
        while (true) {
          delay(HOURLY_BREAK_MS)
          if (!isRunning) break
          stopTunnelKeepService()
          connect(pw)
          break
        }
      }
    }
  }

  private fun startTunnel(pw: String) {
    val builder = Builder()
      .setSession("BrimeZa")
      .addAddress(TUNNEL_ADDRESS, TUNNEL_PREFIX)
      .addRoute("0.0.0.0", 0)
      .addDnsServer(DNS_ADDRESS)
      .setMtu(9000)

    // Exclude the app's own package from the tunnel; failures are ignored.
    runCatching { builder.addDisallowedApplication(packageName) }

    // establish returns null when the app is not prepared for VPN use; the whole service then
    // stops.
    val pfd = builder.establish() ?: run { stopTunnel(); return }
    vpnInterface = pfd

    // The protect callback is registered before the proxy and tunnel start and cleared on
    // teardown.
    SocketProtector.register { socket -> protect(socket) }

    socks5Server = Socks5Server(pw).also { it.start() }

    val config = writeConfig()
    // The descriptor stays owned by vpnInterface and is closed in stopTunnelKeepService.
    TProxyService.TProxyStartService(config, pfd.fd)

    isRunning = true
  }

  fun stopTunnelKeepService() {
    isRunning = false
    runCatching { TProxyService.TProxyStopService() }
    socks5Server?.stop(); socks5Server = null
    runCatching { vpnInterface?.close() }; vpnInterface = null
    SocketProtector.clear()
  }

  /**
   * The timers are cancelled first so neither can reconnect after teardown.
   */
  fun stopTunnel() {
    periodicJob?.cancel(); periodicJob = null
    hourlyBreakJob?.cancel(); hourlyBreakJob = null
    stopTunnelKeepService()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun writeConfig(): String {
    val config = """
tunnel:
  name: tun0
  mtu: 9000
  ipv4: $TUNNEL_ADDRESS
socks5:
  port: ${GateConfig.LOCAL_SOCKS_PORT}
  address: 127.0.0.1
  udp: 'tcp'
mapdns:
  address: $DNS_ADDRESS
  port: 53
  network: 100.64.0.0
  netmask: 255.192.0.0
  cache-size: 10000
""".trim()

    val file = File(filesDir, "tunnel.yaml")
    file.writeText(config)
    return file.absolutePath
  }

  private fun buildNotification(): Notification {
    // Creating a channel that already exists is a no-op, so this is safe to repeat on each
    // connect.
    val channel = NotificationChannel(
      NOTIFICATION_CHANNEL_ID,
      "BrimeZa VPN",
      NotificationManager.IMPORTANCE_LOW
    )
    getSystemService(NotificationManager::class.java)
      .createNotificationChannel(channel)

    val launchIntent = PendingIntent.getActivity(
      this, 0,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE
    )

    return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
      .setContentTitle("BrimeZa")
      .setContentText("Подключено")
      .setSmallIcon(android.R.drawable.ic_lock_lock)
      .setContentIntent(launchIntent)
      .setOngoing(true)
      .build()
  }

  override fun onDestroy() {
    stopTunnel()
    scope.cancel()
    super.onDestroy()
  }

  /**
   * Called when VPN permission is revoked, for example when another VPN takes over; the tunnel and
   * the service are shut down.
   */
  override fun onRevoke() {
    stopTunnel()
    super.onRevoke()
  }
}
