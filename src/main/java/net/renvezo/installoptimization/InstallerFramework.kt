/*
 * Decides whether a framework feature can be relied on by hashing the system services.jar and
 * looking the hex digest up in a fixed set for that feature, and only when the SDK level is 37.
 * The digest is computed lazily once and cached, including a null result. The public supports
 * reads the live SDK level and digest, while the internal overload takes both as arguments and
 * holds the decision itself.
 */
package net.renvezo.installoptimization

import android.os.Build
import java.io.File
import java.security.MessageDigest

object InstallerFramework {
    enum class Feature {
        SETTINGS_WRITE,
        GID_HISTORY,
    }

    /**
     * Streams the jar into SHA-256 in 64 KiB chunks and renders the 32-byte result as 64 lowercase
     * hex characters, two per byte; any failure, such as a missing or unreadable file, yields
     * null, and null is in neither set, so every feature then reports unsupported.
     */
    private val servicesDigest by lazy {
        runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            File("/system/framework/services.jar").inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val bytes = input.read(buffer)
                    if (bytes < 0) break
                    digest.update(buffer, 0, bytes)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        }.getOrNull()
    }

    /**
     * The SDK check comes before servicesDigest is read, so on any other level the jar is never
     * opened.
     */
    fun supports(feature: Feature): Boolean =
        Build.VERSION.SDK_INT == 37 && supports(
            feature = feature,
            sdk = Build.VERSION.SDK_INT,
            servicesDigest = servicesDigest,
        )

    internal fun supports(feature: Feature, sdk: Int, servicesDigest: String?): Boolean =
        sdk == 37 && when (feature) {
            Feature.SETTINGS_WRITE -> servicesDigest in reviewedSettings
            Feature.GID_HISTORY -> servicesDigest in reviewedGidHistory
        }

    private val reviewedGidHistory = setOf(
        "f91580934cb971715a117ac640be05c62668c8a30a7d9c1d25f17243a924bce7",
        "645d27860ac3b25e77f165be23e7bf991824aedc491d8b8026ebd9fbd16ebefd",
    )
    /**
     * This set is the union of the GID_HISTORY digests and the entries below, so every digest
     * accepted for GID_HISTORY is accepted for SETTINGS_WRITE too.
     */
    private val reviewedSettings = reviewedGidHistory + setOf(
        "6815d428c848860b601c372c22e522319998c067077d6bc6f5fb98bf7b91126b",
        "6587d209eb723abcd5c6a4f10e9fe24488c28edbd2d21011b300761204d2daa6",
        "3fb08242819dfb81a56b3c8bfc13a53830bf731698b92366db450ee0b38c6b4d",
        "551c5fe6d643c5102bc6137a938395ed23e6cea795686f72364b2b401a5f9c6e",
        "756541c91133c7431098a4865ff853e26b015c37fb8aa3b1ce1dcffdf57160f0",
        "f1817c302b89a3517932a6ed89eaf0eea39d1d277f51740c0828d699aadbc323",
        "9dd3ec37a71582178529d2039858bbfff227a3123ca9495546bb4a2eea1fba5d",
        "030775d4548774b2d97d88aa38d38b5192b69bd6dda20f9f79386b491090f682",
        "559eda28909ab4559e40ba96c014e60beebaed71cda372cb91370165fc7ba167",
        "9372b3bfbf91c15f3b356ab4d8714d8dd5d93e0985d5e18a88491a4329da0a9c",
        "00361ffd6408929b0d0c54d5762c315789c2879c318eb4546189efb1883e93dd",
        "445c1af2173c7630da8090c1ef49ba003b77da047fe9c359e7d77051921f0254",
        "9e3414a5da6246703753c22530898b9b2d2ed9dce46a957e89f318c8dc1eaeea",
        "3be18c8236c6bf70eaa4617777abf376a83c359a38bc4da7ee9dc4cf67af2ab5",
        "35a7c158feb9a6a16d49ea745a0420e563859a8a5e5b965474783956ad240b6e",
        "d145f322032253c9dbb60948696d09eb27f0ef420d73910f5c24d89fbbb7314e",
        "dbd24294382cca776fd78c7c487a3be953529bc31f8617d758c30516499022bf",
        "d60fa621a3df00d9792143b4c98a64382ab3fe3a90c34b1f5272207023376af5",
        "fef42876daab0e19a1294cb317db07cad93fc66a4694dfd52e6c449e2cb4ecd2",
        "daf994ae83922817104d5dcec5df41e9f9295e9d5940f1e151910568c2bb771a",
        "4b269398e98e0fa037b45a22cdd72f2c51fd3c7db3b4c594f6fae1d7e2602765",
    )
}
