package site.brimeza.app

import android.app.AlertDialog
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var statusText: TextView
    private lateinit var toggleButton: Button

    // Пароль, ждущий получения разрешения VPN. Запрос разрешения
    // идёт через отдельную активность, поэтому пароль нужно
    // пронести в обработчик результата через это поле.
    private var pendingPassword: String? = null

    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A null password here means the grant came without a pending request, so no tunnel
            // starts.
            pendingPassword?.let { startVpn(it) }
        } else {
            Toast.makeText(this, "Без разрешения VPN подключиться нельзя", Toast.LENGTH_LONG).show()
        }
        // Cleared on both outcomes so a stale password is never reused by a later permission
        // result.
        pendingPassword = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusText = findViewById(R.id.statusText)
        toggleButton = findViewById(R.id.toggleButton)
        ShadowVpnService.onRunningChanged = { runOnUiThread { refreshStatus() } }

        toggleButton.setOnClickListener {
            // Одна и та же кнопка переключает состояние зависимо
            // от того, подключены мы или нет.
            if (ShadowVpnService.isRunning) {
                disconnect()
            } else {
                // A new coroutine per tap; repeated taps before isRunning changes can start
                // parallel attempts.
                lifecycleScope.launch { resolvePasswordAndConnect() }
            }
        }

        // Логика старта приложения:
        // 1) есть сохранённый действительный пароль → проверяем регистрацию
        //    устройства и подключаемся;
        // 2) иначе пробуем получить пробный пароль через сайт;
        // 3) если и это не удалось - просим ввести пароль вручную.
        lifecycleScope.launch { resolvePasswordAndConnect() }
    }

    override fun onResume() {
        super.onResume()
        refreshStatus()
    }

    private fun refreshStatus() {
        if (ShadowVpnService.isRunning) {
            statusText.text = "BrimeZa: подключено"
            toggleButton.text = "Отключиться"
        } else {
            statusText.text = "BrimeZa: отключено"
            toggleButton.text = "Подключиться"
        }
    }

    /**
     * Находит пароль для подключения (в порядке приоритета) и запускает подключение.
     * Диалог ручного ввода показывается, только если пароль не удалось
     * получить автоматически.
     */
    private suspend fun resolvePasswordAndConnect() {
        // Guards both the button and the onCreate launch from starting a second connection
        // attempt.
        if (ShadowVpnService.isRunning) return

        // 1) есть ли сохранённый пароль?
        val saved = PasswordStore.tryLoad(this)
        if (saved != null) {
            // Проверяем пароль на сервере - если он валиден,
            // проверяем регистрацию устройства.
            if (PasswordValidator.validate(saved, 12000L)) {
                val registration = DeviceRegistration.check(this, saved)
                if (registration.status == RegistrationStatus.OK) {
                    requestVpnAndConnect(saved)
                    return
                }
                Toast.makeText(this, DeviceRegistration.describeForUser(registration), Toast.LENGTH_LONG).show()
                if (registration.status == RegistrationStatus.EXPIRED) {
                    DeviceRegistration.openPaymentSite(this)
                }
                // Returns without trying a trial or the dialog, because the password itself was
                // accepted.
                return
            }
        }

        // 2. Нет сохранённого пароля или он недействителен - запрашиваем пробный на сайте.
        val trial = TrialProvisioner.request(this)
        // Both checks are needed; a success without a password falls through to the manual dialog.
        if (trial.success && trial.password != null) {
            PasswordStore.save(this, trial.password)
            requestVpnAndConnect(trial.password)
            return
        }

        // 3. Пробный пароль получить не удалось - просим ввести вручную.
        promptForPassword()
    }

    /**
     * Диалог ручного ввода пароля.
     */
    private fun promptForPassword() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle("BrimeZa — подключение")
            .setMessage("Введите пароль для подключения к BrimeZa:")
            .setView(input)
            .setPositiveButton("Проверить и подключиться") { _, _ ->
                val password = input.text.toString()
                lifecycleScope.launch { validateAndConnect(password) }
            }
            .setNegativeButton("Отмена", null)
            .setCancelable(false)
            .show()
    }

    private suspend fun validateAndConnect(password: String) {
        // An empty password never reaches the server; the dialog is shown again for another try.
        if (password.isBlank()) {
            Toast.makeText(this, "Пароль не может быть пустым", Toast.LENGTH_SHORT).show()
            promptForPassword()
            return
        }
        if (!PasswordValidator.validate(password, 12000L)) {
            Toast.makeText(
                this,
                "Неверный пароль или сервер недоступен",
                Toast.LENGTH_LONG
            ).show()
            // Reopens the dialog on failure, since it cannot be dismissed by tapping outside.
            promptForPassword()
            return
        }

        val registration = DeviceRegistration.check(this, password)
        // Saved before the registration result is checked, so a non-OK registration still keeps
        // this password for the next launch.
        PasswordStore.save(this, password)
        if (registration.status != RegistrationStatus.OK) {
            Toast.makeText(this, DeviceRegistration.describeForUser(registration), Toast.LENGTH_LONG).show()
            if (registration.status == RegistrationStatus.EXPIRED) {
                DeviceRegistration.openPaymentSite(this)
            }
            return
        }
        requestVpnAndConnect(password)
    }

    /**
     * Единая точка старта туннеля
     */
    private fun requestVpnAndConnect(password: String) {
        // A non-null intent means the user has not yet granted VPN permission; null means startVpn
        // can run at once.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            // Stored only on the permission path; the launcher callback reads and clears it.
            pendingPassword = password
            vpnPermissionLauncher.launch(prepareIntent)
        } else {
            startVpn(password)
        }
    }

    private fun startVpn(password: String) {
        val intent = Intent(this, ShadowVpnService::class.java).apply {
            action = ShadowVpnService.ACTION_CONNECT
            putExtra(ShadowVpnService.EXTRA_PASSWORD, password)
        }
        // Refreshing right after starting may still show disconnected if isRunning is not yet set;
        // ShadowVpnService.onRunningChanged refreshes it once the tunnel is up.
        startForegroundService(intent)
        refreshStatus()
    }

    private fun disconnect() {
        val intent = Intent(this, ShadowVpnService::class.java).apply {
            action = ShadowVpnService.ACTION_DISCONNECT
        }
        startService(intent)
        refreshStatus()
    }
}
