/*
 * Builds the installed-app list with a compilation status per app, runs root compilation for one
 * or many apps, and publishes each result as a DexScreen through LiveData. Every load or compile
 * job goes through start, which refuses to run while busy, marks the screen busy on the calling
 * thread, and queues the job on a single background thread. Loading reads apps from the package
 * manager and, with root, parses the output of the "pm art dump" shell command into statuses.
 * Compile jobs post progress for each app and check a stop flag between apps, then reload and
 * attach a summary. The final state is posted back to the main looper, which clears busy and
 * progress.
 */
package net.renvezo.installoptimization

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.text.Collator
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.xmlpull.v1.XmlPullParser

class DexoptController(
    private val context: Context,
    private val cpuProfiles: CpuProfiles
) {
    private val mutableState = MutableLiveData(DexScreen())
    val state: LiveData<DexScreen> = mutableState

    private val main = Handler(Looper.getMainLooper())
    /**
     * One core thread, one maximum thread and an unbounded queue make jobs run one at a time in
     * order. The idle thread exits after 20 seconds.
     */
    private val worker = ThreadPoolExecutor(
        1, 1, 20L, TimeUnit.SECONDS, LinkedBlockingQueue()
    ).apply { allowCoreThreadTimeOut(true) }
    /**
     * Set from any thread and read on the worker between apps. start resets it before each job.
     */
    private val stopRequested = AtomicBoolean()

    fun ensureLoaded() {
        // A failed read still sets loaded to true, so a failure does not start another automatic
        // load here.
        if (mutableState.value?.loaded != true) refresh()
    }

    /**
     * The action receives the state from before start cleared the summary, so a refresh keeps the
     * last compile summary.
     */
    fun refresh() = start { state -> load().copy(summary = state.summary) }

    fun compileApp(packageName: String) {
        // Only a listed, compilable app is compiled. An unknown package is silently ignored.
        val app = mutableState.value?.apps?.firstOrNull {
            it.packageName == packageName && it.canCompile
        } ?: return
        compile(listOf(app), false)
    }

    fun compileAll() = compileBatch { it.canCompile }

    fun compilePartialAndUncompiled() = compileBatch { it.canCompilePartialOrUncompiled }

    private fun compileBatch(matches: (InstalledApp) -> Boolean) {
        val apps = mutableState.value?.apps?.filter(matches).orEmpty()
        // When nothing matches, nothing runs and the screen never turns busy.
        if (apps.isNotEmpty()) compile(apps, true)
    }

    fun stopAfterCurrent() = stopRequested.set(true)

    private fun compile(targets: List<InstalledApp>, batch: Boolean) {
        // rootReady comes from the last load, so compiling needs a load that read the dump
        // successfully.
        if (mutableState.value?.rootReady != true) return
        start { previous ->
            val priority = runCatching { cpuProfiles.commandPriority(batch) }.getOrNull()
            var compiled = 0
            var unchanged = 0
            var failed = 0
            for ((index, app) in targets.withIndex()) {
                // The stop flag is checked only before each app, so the app being compiled always
                // finishes.
                if (stopRequested.get()) break
                // The worker thread must use postValue. The index counts finished apps: with 3
                // targets the progress reads 0, then 1, then 2.
                mutableState.postValue(
                    previous.copy(
                        busy = true,
                        progress = CompileProgress(targets.size, index, app.label),
                        summary = null
                    )
                )
                // A thrown exception counts as a failure and does not abort the batch.
                when (runCatching { RootShell.compile(app.packageName, priority) }
                    .getOrDefault(CompileResult.FAILED)) {
                    CompileResult.COMPILED -> compiled++
                    CompileResult.UNCHANGED -> unchanged++
                    CompileResult.FAILED -> failed++
                }
            }
            // Reloading picks up the new statuses. The last flag marks a stopped batch: stopping
            // after 2 of 5 apps gives 2 < 5, so it is true.
            load().copy(
                summary = CompileSummary(
                    compiled, unchanged, failed,
                    compiled + unchanged + failed < targets.size
                )
            )
        }
    }

    /**
     * Must be called on the main thread, because the busy state is set with setValue. A second
     * call while busy is dropped.
     */
    private fun start(action: (DexScreen) -> DexScreen) {
        val current = mutableState.value ?: DexScreen()
        if (current.busy) return
        stopRequested.set(false)
        mutableState.value = current.copy(
            busy = true,
            issue = null,
            progress = null,
            summary = null
        )
        worker.execute {
            val nextState = runCatching { action(current) }
                .getOrElse { current.copy(loaded = true, issue = DexIssue.READ_FAILED) }
            main.post { mutableState.value = nextState.copy(busy = false, progress = null) }
        }
    }

    private fun load(): DexScreen {
        val packageManager = context.packageManager
        val apps = packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
        val rootReady = RootShell.available()
        // statuses is null when root is unavailable, when the command or parse throws, or when the
        // parsed map is empty.
        val statuses = if (rootReady) {
            runCatching {
                ArtStatusParser.parse(RootShell.run("pm art dump", 90).requireSuccess())
                    .also { check(it.isNotEmpty()) }
            }.getOrNull()
        } else null
        val collator = Collator.getInstance()
        val installed = apps.map { application ->
            val status = when {
                // An app without code is always NO_DEX. An app missing from the dump is UNKNOWN.
                application.flags and ApplicationInfo.FLAG_HAS_CODE == 0 -> DexStatus.NO_DEX
                statuses != null -> statuses[application.packageName] ?: DexStatus.UNKNOWN
                else -> DexStatus.UNKNOWN
            }
            // Checks run in order: safe mode, then debuggable, then embedded dex. The manifest is
            // read only for UNCOMPILED or PARTIAL apps.
            val restriction = when {
                status == DexStatus.NO_DEX -> null
                application.flags and ApplicationInfo.FLAG_VM_SAFE_MODE != 0 ->
                    DexRestriction.VM_SAFE_MODE
                application.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 ->
                    DexRestriction.DEBUGGABLE
                (status == DexStatus.UNCOMPILED || status == DexStatus.PARTIAL) &&
                    usesEmbeddedDex(packageManager, application) ->
                    DexRestriction.EMBEDDED_DEX
                else -> null
            }
            InstalledApp(
                application.packageName,
                application.loadLabel(packageManager).toString(),
                status,
                restriction
            )
        }.sortedWith { left, right ->
            collator.compare(left.label, right.label).takeIf { it != 0 }
                ?: left.packageName.compareTo(right.packageName)
        }
        // rootReady is true only when root is present and the dump parsed. ROOT_REQUIRED takes
        // precedence over READ_FAILED.
        return DexScreen(
            installed,
            rootReady && statuses != null,
            true,
            issue = when {
                !rootReady -> DexIssue.ROOT_REQUIRED
                statuses == null -> DexIssue.READ_FAILED
                else -> null
            }
        )
    }

    // Reads useEmbeddedDex from the base APK's manifest, ignoring split APKs.
    private fun usesEmbeddedDex(
        packageManager: PackageManager,
        application: ApplicationInfo
    ): Boolean {
        return runCatching {
            // Works on a copy so the caller's ApplicationInfo keeps its split paths.
            val baseApplication = ApplicationInfo(application).apply {
                splitSourceDirs = null
                splitPublicSourceDirs = null
            }
            val resources = packageManager.getResourcesForApplication(baseApplication)
            resources.assets.openXmlResourceParser("AndroidManifest.xml").use { parser ->
                var event = parser.next()
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        // If the root tag is not a manifest for this package, or it is a split
                        // manifest, the answer is false.
                        if (parser.depth == 1 && (parser.name != "manifest" ||
                                parser.getAttributeValue(null, "package") != application.packageName ||
                                parser.getAttributeValue(null, "split") != null)
                        ) {
                            return@use false
                        }
                        if (parser.depth == 2 && parser.name == "application") {
                            val attributes = resources.obtainAttributes(
                                parser,
                                intArrayOf(android.R.attr.useEmbeddedDex)
                            )
                            // The attributes are recycled in finally, even if reading the value
                            // throws.
                            return@use try {
                                attributes.getBoolean(0, false)
                            } finally {
                                attributes.recycle()
                            }
                        }
                    }
                    event = parser.next()
                }
                // With no application tag the answer is false. Any exception also gives false.
                false
            }
        }.getOrDefault(false)
    }
}

/**
 * Null or blank input gives an empty list. For example, "  foo  bar " trims to "foo  bar" and
 * splits into ["foo", "bar"].
 */
fun appSearchTerms(query: CharSequence?): List<String> =
    query?.trim()
        ?.takeIf(CharSequence::isNotEmpty)
        ?.split(searchSeparator)
        .orEmpty()

/**
 * Matches runs of whitespace or Unicode separator characters.
 */
private val searchSeparator = Regex("[\\s\\p{Z}]+")
