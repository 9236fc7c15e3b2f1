/*
 * Stand-in for the native tun-to-SOCKS5 tunnel engine (a JNI library on a phone), which can't be
 * had here. It moves no packets: it keeps the config path and tun descriptor it was started with,
 * so that ShadowVpnService runs, and stop clears them.
 */
package hev.htproxy

object TProxyService {
    @Volatile var configPath: String? = null
        private set
    @Volatile var tunFd: Int = -1
        private set

    @JvmStatic fun TProxyStartService(configPath: String, fd: Int) {
        this.configPath = configPath
        tunFd = fd
    }

    @JvmStatic fun TProxyStopService() {
        configPath = null
        tunFd = -1
    }
}
