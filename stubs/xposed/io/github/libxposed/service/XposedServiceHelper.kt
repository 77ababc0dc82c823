// Stand-in for the Xposed framework's service API (io.github.libxposed:service), which no registry
// serves. The host's part binds and kills the service (bind, kill, reset are for the starts and
// tests only); each registered listener hears of it, as it does of a real framework's service.
package io.github.libxposed.service

import java.util.concurrent.CopyOnWriteArrayList

object XposedServiceHelper {
    interface OnServiceListener {
        fun onServiceBind(bound: XposedService)

        fun onServiceDied(dead: XposedService)
    }

    private val listeners = CopyOnWriteArrayList<OnServiceListener>()

    @Volatile
    private var bound: XposedService? = null

    @JvmStatic
    fun registerListener(listener: OnServiceListener) {
        listeners += listener
        bound?.let(listener::onServiceBind)
    }

    fun bind(service: XposedService) {
        bound = service
        listeners.forEach { it.onServiceBind(service) }
    }

    fun kill(service: XposedService) {
        if (bound === service) bound = null
        listeners.forEach { it.onServiceDied(service) }
    }

    fun reset() {
        listeners.clear()
        bound = null
    }
}
