package site.brimeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Armazena a senha Shadowsocks criptografada no dispositivo.
 * Usa EncryptedSharedPreferences, com a chave protegida pelo Keystore.
 */
object PasswordStore {

    private const val PREFS_NAME = "brimeza_secure_prefs"
    private const val KEY_PASSWORD = "password"

    /**
     * Each call opens the encrypted prefs again and builds the master key, so every load, save and
     * clear pays that setup cost.
     */
    private fun prefs(context: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    /**
     * Lê a senha guardada, ou `null` se não existir ou se a leitura
     * das prefs falhar.
     */
    fun tryLoad(context: Context): String? {
        // Any failure while opening or decrypting, including Errors, is reported the same as "no
        // password saved".
        return try {
            prefs(context).getString(KEY_PASSWORD, null)
        } catch (e: Throwable) {
            null
        }
    }

    fun save(context: Context, password: String) {
        // apply() writes asynchronously, so a tryLoad right after may still hit the disk before
        // the write lands.
        prefs(context).edit()
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    /**
     * Removes only the password entry; the prefs file and master key stay.
     */
    fun clear(context: Context) {
        prefs(context).edit()
            .remove(KEY_PASSWORD)
            .apply()
    }
}
