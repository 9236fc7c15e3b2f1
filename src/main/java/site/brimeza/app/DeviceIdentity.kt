package site.brimeza.app

import android.content.Context
import android.provider.Settings

/**
 * Идентификатор устройства, которым регистрация и отчёты привязывают пароль к телефону.
 */
object DeviceIdentity {
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}
