/*
 * Sends this device's ANDROID_ID as the "mac" field of a JSON POST to GateConfig.TRIAL_URL on the
 * IO dispatcher and turns the reply into a Result. A 15-second coroutine timeout sits on top of
 * 15-second connect and read timeouts.
 */
package site.brimeza.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Asks the trial site for a trial password for this device. The site answers 200 with
 * `{"password": ...}` once per device; any other answer, error or timeout is `success = false`.
 */
object TrialProvisioner {

    data class Result(val success: Boolean, val password: String? = null)

    suspend fun request(context: Context): Result {
        val deviceId = DeviceIdentity.getDeviceId(context)
        return try {
            withTimeout(15_000L) {
                withContext(Dispatchers.IO) {
                    val conn = URL(GateConfig.TRIAL_URL).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 15_000
                        conn.readTimeout = 15_000
                        conn.requestMethod = "POST"
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json")
                        val body = JSONObject().put("mac", deviceId).toString().toByteArray(Charsets.UTF_8)
                        conn.outputStream.use { it.write(body) }
                        // Any answer other than 200, including a second request from the same
                        // device, returns Result(false) without reading the body.
                        if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext Result(false)
                        val reply = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
                        // optString gives "" for a missing key, so a reply with no password or an
                        // empty one maps to null and to success = false.
                        val password = reply.optString("password").ifEmpty { null }
                        Result(password != null, password)
                    } finally {
                        // Runs on every path out of the block, including the early non-200 return.
                        conn.disconnect()
                    }
                }
            }
        } catch (_: Exception) {
            // Catches the timeout too, because withTimeout's TimeoutCancellationException is an
            // Exception, as are I/O and JSON errors.
            Result(false)
        }
    }
}
