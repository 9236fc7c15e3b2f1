package site.brimeza.app

import java.net.Socket

/**
 * Защита сокета от попадания в VPN-туннель.
 *
 * Исходящие сокеты передаются в статический callback,
 * установленный через register().
 */
object SocketProtector {
    /**
     * The field is volatile so that a callback set from one thread is seen by socket-creating
     * threads.
     */
    @Volatile
    private var protector: ((Socket) -> Unit)? = null

    fun register(protect: (Socket) -> Unit) {
        protector = protect
    }

    fun clear() {
        protector = null
    }

    /**
     * With no callback registered, this does nothing and the socket stays unprotected.
     */
    fun protect(socket: Socket) {
        protector?.invoke(socket)
    }
}
