package site.brimeza.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Registers the current device with the VPN server and checks the
 * status of the user's password.
 *
 * A small control frame is sent through a Shadowsocks connection to a
 * sentinel destination, and the server answers with a JSON status:
 *
 *   ok                        -> access granted
 *   expired                   -> user must pay
 *   device_mismatch           -> password is bound to another device
 *   device_password_mismatch  -> device is bound to another password
 *   anything else             -> error, with the server's reason
 */
object DeviceRegistration {

    private const val SENTINEL_HOST = "register.gateway.example"
    /**
     * The port only needs to match what the server treats as the registration sentinel.
     */
    private const val SENTINEL_PORT = 1
    private const val PAYMENT_URL = "https://payment.example"

    /**
     * Sends the password and the device id to the server and returns
     * the server's verdict. Failures and timeouts are returned as ERROR.
     */
    suspend fun check(context: Context, password: String): RegistrationResult {
        val deviceId = DeviceIdentity.getDeviceId(context)
        try {
            // The timeout covers connect, write and the whole read, so a server that never closes
            // the stream ends as ERROR "timeout" rather than hanging.
            return withTimeout(15_000L) {
                ShadowsocksClient(password).use { client ->
                    client.connect(
                        GateConfig.SERVER, GateConfig.PORT,
                        SENTINEL_HOST, SENTINEL_PORT
                    )
                    val json = JSONObject()
                        .put("password", password)
                        .put("mac", deviceId)
                        .toString()
                    val payload = json.toByteArray(Charsets.UTF_8)
                    client.write(payload, 0, payload.size)
                    // The reply is read until the server closes the connection; a partial JSON
                    // reply makes JSONObject throw and the result becomes ERROR with the parser's
                    // message.
                    val reply = readAll(client)
                    val text = String(reply, Charsets.UTF_8).trim()
                    val response = JSONObject(text)
                    // A missing or non-string status falls through to ERROR, with "unknown" as
                    // detail when no reason is given.
                    return@withTimeout when (response.optString("status")) {
                        "ok" -> RegistrationResult(
                            status = RegistrationStatus.OK,
                            accountStatus = response.optString("account_status").ifEmpty { null },
                            expires = response.optString("expires").ifEmpty { null },
                        )
                        // The expiry date is passed on as the detail text.
                        "expired" -> RegistrationResult(
                            status = RegistrationStatus.EXPIRED,
                            detail = response.optString("expires").ifEmpty { null },
                        )
                        "device_mismatch" -> RegistrationResult(status = RegistrationStatus.DEVICE_MISMATCH)
                        "device_password_mismatch" -> RegistrationResult(
                            status = RegistrationStatus.DEVICE_PASSWORD_MISMATCH
                        )
                        else -> RegistrationResult(
                            status = RegistrationStatus.ERROR,
                            detail = response.optString("reason", "unknown"),
                        )
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Caught before Exception because TimeoutCancellationException is itself an Exception
            // and would otherwise lose the "timeout" detail.
            return RegistrationResult(RegistrationStatus.ERROR, detail = "timeout")
        } catch (e: Exception) {
            // The message may be null, in which case describeForUser shows the literal "null".
            return RegistrationResult(RegistrationStatus.ERROR, detail = e.message)
        }
    }

    /**
     * Reads until read returns zero or less, treating that as end of stream; an empty reply yields
     * an empty array, which then fails JSON parsing.
     */
    private suspend fun readAll(client: ShadowsocksClient): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(512)
        while (true) {
            val n = client.read(buf, 0, buf.size)
            if (n <= 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** User-facing message for each status; empty for OK. */
    fun describeForUser(result: RegistrationResult): String = when (result.status) {
        RegistrationStatus.EXPIRED -> "Срок действия пароля истёк. " +
                "Пожалуйста, оплатите доступ, чтобы продолжить пользоваться BrimeZa."
        RegistrationStatus.DEVICE_MISMATCH -> "Этот пароль уже привязан к другому устройству. " +
                "Обратитесь за собственным паролем для этого устройства."
        RegistrationStatus.DEVICE_PASSWORD_MISMATCH -> "Это устройство уже привязано к другому паролю. " +
                "Используйте пароль, с которым оно было активировано ранее."
        // The detail is interpolated as is, so a null detail appears as "null".
        RegistrationStatus.ERROR -> "Не удалось проверить пароль: ${result.detail}"
        RegistrationStatus.OK -> ""
    }

    fun openPaymentSite(context: Context) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(PAYMENT_URL)).apply {
                // Required when context is not an Activity, since starting an activity from
                // another context needs a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Exception) {
            // Ignored when no activity can open the link.
        }
    }
}
