package site.brimeza.app

object GateConfig {
    // Шлюз BrimeZa
    const val SERVER = "203.0.113.10"
    /**
     * Port and cipher must match the gateway's own settings.
     */
    const val PORT = 443
    const val METHOD = "aes-256-gcm"

    // Локальный SOCKS-порт внутри телефона.
    const val LOCAL_SOCKS_PORT = 10808
}
