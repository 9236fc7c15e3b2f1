package site.brimeza.app

enum class RegistrationStatus {
    /** Autorizado. */
    OK,
    /**
     * Authorization has lapsed.
     */
    EXPIRED,
    /** Aparelho diferente do autorizado. */
    DEVICE_MISMATCH,
    /**
     * Both the device and the password differ from the authorized ones.
     */
    DEVICE_PASSWORD_MISMATCH,
    /** Erro de rede ou servidor. */
    ERROR,
}
