/*
 * Tunnel states; only Connecting and Connected report canStop as true.
 */
package io.nekohasekai.sagernet.bg

object BaseService {

    /** The tunnel's state; its ordinal is what the service reports. */
    enum class State(val canStop: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped,
    }
}
