package site.brimeza.app

object GateConfig {
    // Шлюз BrimeZa; -Dbrimeza.gateway (and .port) point it elsewhere, such as at this machine.
    val SERVER: String = System.getProperty("brimeza.gateway", "203.0.113.10")
    /**
     * Port and cipher must match the gateway's own settings.
     */
    val PORT: Int = Integer.getInteger("brimeza.gateway.port", 443)
    const val METHOD = "aes-256-gcm"

    // Сайт пробных паролей; -Dbrimeza.trial points it elsewhere.
    val TRIAL_URL: String = System.getProperty("brimeza.trial", "https://trial.gateway.example/trial")

    // Локальный SOCKS-порт внутри телефона.
    const val LOCAL_SOCKS_PORT = 10808
}
