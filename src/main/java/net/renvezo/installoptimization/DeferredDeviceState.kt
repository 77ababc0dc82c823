/*
 * Resolves the system-property, service-manager and thermal-service methods at construction, which
 * throws if any is missing; permitsParallel then samples current device conditions on every call.
 */
package net.renvezo.installoptimization

import android.os.IBinder

internal class DeferredDeviceState(loader: ClassLoader) {
    private val property = loader.loadClass("android.os.SystemProperties")
        .getMethod("get", String::class.java)
    private val service = loader.loadClass("android.os.ServiceManager")
        .getMethod("getService", String::class.java)
    private val thermal = loader.loadClass("android.os.IThermalService")
    private val asInterface = loader.loadClass("android.os.IThermalService\$Stub")
        .getMethod("asInterface", IBinder::class.java)
    private val thermalStatus = thermal.getMethod("getCurrentThermalStatus")

    // Needs at least six usable CPUs, install standby disabled and no thermal throttling.
    fun permitsParallel(): Boolean = runCatching {
        val available = Runtime.getRuntime().availableProcessors()
        // A blank CPU set means all available processors; otherwise distinct numeric entries are
        // counted, so "0,1,2,2,x" gives 3, and the smaller of that and the available count is
        // compared with 6.
        val cpus = (property.invoke(null, "dalvik.vm.background-dex2oat-cpu-set") as String)
            .let { cpuSet ->
                if (cpuSet.isBlank()) available
                else cpuSet.split(',').distinct().count { it.toIntOrNull() != null }
            }
        // A missing thermal service or any thrown exception yields false, and the thermal status
        // must equal 0 exactly.
        minOf(available, cpus) >= 6 &&
                property.invoke(null, "dev.ssrm.app.install.standby") == "-1" &&
                service.invoke(null, "thermalservice")
                    ?.let { asInterface.invoke(null, it) }
                    ?.let { thermalStatus.invoke(it) == 0 } == true
    }.getOrDefault(false)
}
