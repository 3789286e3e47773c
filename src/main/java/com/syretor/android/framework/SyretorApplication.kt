/*
 * Abstract base Application that records itself as a process-wide singleton, which companion
 * accessors and Java static getters read. The instance is stored at construction, the base context
 * is wrapped with a locale during attach, and onCreate then runs its steps in order: debug tools,
 * crash handler, version check, event broadcaster wiring, system receivers, core service and
 * activity tracking. Lifecycle callbacks keep a list of created activities, and the exit actions
 * received through onReceive finish everything in that list. onTerminate undoes the shared state
 * and clears the singleton.
 */
package com.syretor.android.framework

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import com.syretor.android.framework.block.BlockMonitor
import com.syretor.android.framework.cache.CacheWarmer
import com.syretor.android.framework.locale.LocaleHelper
import com.syretor.android.framework.message.AppEventBroadcaster
import com.syretor.android.framework.message.LocalBroadcastManager
import com.syretor.android.framework.preferences.VersionTracker
import com.syretor.android.framework.receiver.ApkReceiver
import com.syretor.android.framework.receiver.StateReceiver
import com.syretor.android.framework.services.SyretorCoreService
import com.syretor.android.framework.ui.activity.SyretorActivity
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.util2.logCallSite
import java.util.LinkedList
import java.util.Locale

/**
 * Subclasses must supply isDebugMode; the class acts as its own VersionTracker listener, so
 * version results come back through onVersionChecked.
 */
abstract class SyretorApplication : Application(), VersionTracker.VersionListener {

    /**
     * Only read by the debug-mode log line in onCreate.
     */
    private val frameworkVersion = "2.6.6"

    @JvmField
    var isInitialized = false

    companion object {
        @Suppress("ObjectPropertyName")
        private var baseInstance: SyretorApplication? = null

        /**
         * 区分不同渠道的包。
         */
        @Suppress("SpellCheckingInspection")
        @JvmStatic
        val channel: String
            get() = "GooglePlay"

        /**
         * Uses !!, so reading this before the constructor runs or after onTerminate clears
         * baseInstance throws NullPointerException.
         */
        val requireInstance: SyretorApplication
            get() = baseInstance!!

        val appContext: Context
            /**
             * The JvmName rename is needed because the property getter's default JVM name
             * getAppContext would clash with the JvmStatic getAppContext() function below.
             */
            @JvmName("requireAppContext") get() = requireInstance.applicationContext

        val context: Context
            get() = appContext

        fun requireInstance(): SyretorApplication = requireInstance

        @JvmStatic
        fun getAppInstance(): SyretorApplication = requireInstance

        @JvmStatic
        fun getAppContext(): Context = appContext
    }

    /**
     * Runs during construction, before attachBaseContext and onCreate, but appContext still
     * depends on the base context being attached first.
     */
    init {
        baseInstance = this
    }

    /**
     * Gates the block monitor, the DebugDB lookup, StrictMode, BlockMonitor.stop in onTerminate,
     * and the stack-trace printing in CrashHandler.
     */
    abstract val isDebugMode: Boolean

    override fun attachBaseContext(base: Context) {
        // The base context is replaced here, so every resource lookup through this Application
        // uses the locale chosen by LocaleHelper with localeResolver, which is null by default.
        super.attachBaseContext(LocaleHelper.wrapContext(base, localeResolver))
    }

    override fun onCreate() {
        super.onCreate()
        if (isDebugMode) {
            "framework version: $frameworkVersion".logCallSite()
            // Blocks above the threshold of 100 are sent to LogWriter.error and also saved to
            // BlockMonitor.logFile; start is called on the companion after build.
            BlockMonitor.Builder(this)
                .setBlockThreshold(100)
                .setSaveLog(true)
                .setOnBlockListener { LogWriter.error(it) }
                .build()
                .run { BlockMonitor.start() }
            "当前处于Debug模式，引起卡顿的阻塞信息会保存在${BlockMonitor.logFile.absolutePath}中".logCallSite()
            // Reflection keeps DebugDB optional: if its class or method is absent, the exception
            // is swallowed. invoke(null) targets a static method, and a non-String return logs as
            // null.
            try {
                val className = "com.amitshekhar.DebugDB"
                val methodName = "getAddressLog"
                val clazz = Class.forName(className)
                val method = clazz.getMethod(methodName)
                val returnValue = method.invoke(null)
                "本地数据库/配置文件查看地址：${returnValue as? String}".logCallSite()
            } catch (e: Exception) {
                // 未集成 DebugDB 时忽略
            }
            // Both policies only log and write to the drop box, so violations are reported without
            // crashing the app.
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .penaltyDropBox()
                    .build()
            )
            // A report is raised when more than 2 SyretorActivity instances are alive at once,
            // which flags leaked activities.
            StrictMode.setVmPolicy(
                StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .penaltyDropBox()
                    .setClassInstanceLimit(SyretorActivity::class.java, 2)
                    .build()
            )
        }
        // The handler records whatever default handler is already set and passes crashes on to it.
        CrashHandler.install(this)
        // versionCode is read from the package manager here; passing this as the listener routes
        // the result through onVersionChecked to onVersionUpdated.
        VersionTracker.check(versionCode = versionCode, versionListener = this)
        // Subclass actions from getMessageFilters are added before the local receiver is
        // registered with actionFilter.
        AppEventBroadcaster.apply {
            addActions(getMessageFilters())
            reset()
            // The receiver is registered on a local manager built from appContext, and that
            // manager is kept in localBroadcastManager.
            LocalBroadcastManager(appContext).run {
                registerReceiver(::onReceive, actionFilter)
                localBroadcastManager = this
            }
            registerScreenReceiver()

            // These three framework actions are all routed to onReceive, which tells them apart by
            // action string.
            addListener("com.syretor.android.framework.message.event.ACTION_EXIT", this@SyretorApplication::onReceive)
            addListener("com.syretor.android.framework.message.event.ACTION_ACTIVITY_EXIT", this@SyretorApplication::onReceive)
            addListener("com.syretor.android.framework.message.event.ACTION_LANGUAGE_CHANGED", this@SyretorApplication::onReceive)
        }
        registerSystemReceivers()
        try {
            startService(Intent(this, SyretorCoreService::class.java))
        } catch (e: IllegalStateException) {
            // On API 26+ a background process may not start this service.
            e.printStackTrace()
        }
        // Only the created and destroyed callbacks are overridden, so activityStack holds live
        // activities in creation order.
        registerActivityLifecycleCallbacks(object : BaseActivityCallbacks() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // activityStack is declared further down, but its initializer runs at
                // construction, so it is already non-null when these callbacks fire.
                activityStack.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activityStack.remove(activity)
            }
        })
    }

    /******************************************************************************
     ** Sub Types Region Start
     ******************************************************************************/
    open inner class BaseActivityCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }
    /******************************************************************************
     ** Sub Types Region End
     ******************************************************************************/

    /******************************************************************************
     ** Open Fun Region Start
     ******************************************************************************/
    val localeTag: String
        get() {
            val configuration = resources.configuration
            val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.locales.get(0)
            } else {
                @Suppress("DEPRECATION")
                configuration.locale
            }
            // For example, language "zh" with country "cn" gives "zh_CN", and an empty country
            // gives just "zh". The uppercasing uses the default locale.
            val country = locale.country?.toUpperCase()
            return if (country.isNullOrEmpty()) locale.language else "${locale.language}_$country"
        }

    open val localeResolver: ((Context, List<Locale>) -> Locale?)? = null

    /**
     * Null means no extra actions are added to AppEventBroadcaster.
     */
    open fun getMessageFilters(): Set<String>? = null

    /**
     * 返回当前应用的版本号
     */
    val versionCode: Long
        get() {
            // Returns 0 if the lookup fails. On P and later, longVersionCode also carries
            // versionCodeMajor in its upper 32 bits.
            var versionCode: Long = 0
            try {
                // getPackageName()是你当前类的包名，0代表是获取版本信息
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    val packInfo = packageManager.getPackageInfo(packageName, 0)
                    @Suppress("DEPRECATION")
                    versionCode = packInfo.versionCode.toLong()
                } else {
                    val packInfo = packageManager.getPackageInfo(packageName, 0)
                    versionCode = packInfo.longVersionCode
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return versionCode
        }

    /**
     * 返回当前应用的版本名
     */
    val versionName: String
        get() {
            // Returns an empty string on failure. A null versionName also fails Kotlin's non-null
            // check inside the try, so it yields the empty string too.
            var versionName = ""
            try {
                // getPackageName()是你当前类的包名，0代表是获取版本信息
                val packInfo = packageManager.getPackageInfo(packageName, 0)
                versionName = packInfo.versionName
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return versionName
        }
    /******************************************************************************
     ** Open Fun Region End
     ******************************************************************************/

    override fun onTerminate() {
        // The platform calls onTerminate only in emulated processes, so this cleanup does not run
        // on production devices.
        AppEventBroadcaster.reset()
        CacheWarmer.clear()
        if (isDebugMode) {
            BlockMonitor.stop()
        }
        // From here on, requireInstance and appContext throw.
        baseInstance = null
        super.onTerminate()
    }

    /**
     * Package and device-state broadcasts reach their receivers only when registered here: since
     * API 26 most of them are no longer delivered to receivers declared in the manifest.
     */
    private fun registerSystemReceivers() {
        val packageFilter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            // Package broadcasts carry a package: URI, and a filter without this scheme would not
            // match them.
            addDataScheme("package")
        }
        registerSystemReceiver(ApkReceiver(), packageFilter)
        // MY_PACKAGE_REPLACED has no data URI, so it needs its own filter without the package
        // scheme.
        registerSystemReceiver(ApkReceiver(), IntentFilter(Intent.ACTION_MY_PACKAGE_REPLACED))
        registerSystemReceiver(StateReceiver(), IntentFilter().apply { StateReceiver.actions.forEach { addAction(it) } })
    }

    private fun registerSystemReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // From Android 13, a receiver registered at runtime must state whether it is exported;
        // RECEIVER_EXPORTED lets broadcasts from outside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else registerReceiver(receiver, filter)
    }

    protected fun onReceive(@Suppress("UNUSED_PARAMETER") context: Context, intent: Intent) {
        // Intents without an action are ignored.
        val action = intent.action ?: return
        when (action) {
            "com.syretor.android.framework.message.event.ACTION_EXIT" -> {
                exitAllActivities(true)
            }
            "com.syretor.android.framework.message.event.ACTION_ACTIVITY_EXIT" -> {
                exitAllActivities(false)
            }
            "com.syretor.android.framework.message.event.ACTION_LANGUAGE_CHANGED" -> {
                activityStack.forEach { }
            }
        }
    }

    /**
     * Filled and emptied only by the lifecycle callbacks registered in onCreate and by
     * exitAllActivities.
     */
    private val activityStack = LinkedList<Activity>()

    /**
     * finish only requests destruction, so the list is cleared at once, and the later destroy
     * callbacks find nothing to remove. With killProcess true, the JVM exits with status 0 after
     * every tracked activity has been asked to finish.
     */
    private fun exitAllActivities(killProcess: Boolean) {
        activityStack.forEach { it.finish() }
        activityStack.clear()
        if (killProcess) System.exit(0)
    }

    /******************************************************************************
     ** Override Implement Region Start
     ******************************************************************************/
    override fun onVersionChecked(oldVersion: Long) {
        // Forwards the old version code unchanged to the open hook that subclasses override.
        onVersionUpdated(oldVersion)
    }

    /**
     * Called on an upgrade with the version that was installed before it.
     */
    open fun onVersionUpdated(oldVersionCode: Long) {
    }
    /******************************************************************************
     ** Override Implement Region End
     ******************************************************************************/
}
