package site.brimeza.app

import java.time.Instant
import java.time.temporal.ChronoUnit

data class RegistrationResult(
    val status: RegistrationStatus,
    val detail: String? = null,
    /** Valor enviado pelo servidor, ex.: "trial". */
    val accountStatus: String? = null,
    /** Instante ISO 8601 UTC. */
    val expires: String? = null,
) {
    /**
     * Exact, case-sensitive match on the server value.
     */
    val isTrial: Boolean
        get() = accountStatus == "trial"

    /**
     * Devolve quantos dias faltam até a expiração (ceil de
     * segundos / 86400). 0 se já expirou. null se não veio
     * informação ou se a data não pôde ser lida.
     */
    val daysRemaining: Int?
        get() {
            val raw = expires ?: return null
            val expiresAt: Instant = try {
                Instant.parse(raw)
            } catch (_: Throwable) {
                return null
            }
            val seconds = ChronoUnit.SECONDS
                .between(Instant.now(), expiresAt)
            // Example: 90,000 seconds gives 1.04 days, which rounds up to 2.
            val days = seconds.toDouble() / 86_400.0
            // A past instant gives negative seconds; this clamps it to 0.
            return kotlin.math.ceil(days).toInt().coerceAtLeast(0)
        }
}
