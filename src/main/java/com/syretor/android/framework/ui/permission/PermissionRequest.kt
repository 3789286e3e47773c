/*
 * Carries the rationale texts, request code and host screen for a permission prompt, and launches
 * the screen where the user can grant permissions. openSettings picks a manufacturer-specific
 * permission screen by substring match on the device maker and keeps it only if an activity
 * resolves it. Otherwise it falls back to the app details or general settings intent from
 * PermissionIntents. Every launch goes through startSettingsIntent, so the host gets the result
 * under requestCode. Parcelling carries only the four strings and the request code, and the
 * companion keeps a shared list of registered DialogFactory instances.
 */
package com.syretor.android.framework.ui.permission

import android.app.Activity
import android.app.Fragment
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings
import com.syretor.android.framework.ui.permission.PermissionIntents.contains
import com.syretor.android.framework.ui.permission.PermissionIntents.isResolvable
import com.picas.onecut.R

class PermissionRequest : Parcelable {
    /**
     * Only the internal constructor assigns this, never the Parcel constructor; openSettings reads
     * it for the package name, the package manager and the fallback intent.
     */
    internal lateinit var context: Context
    internal var rationale: String = ""
    internal var title: String = ""
    internal var positiveButtonText: String = ""
    internal var negativeButtonText: String = ""
    internal var negativeListener: DialogFactory.NegativeListener? = null
    internal var requestCode: Int = 0
    /**
     * Typed as Any so one field can hold an Activity, a framework Fragment or a support Fragment;
     * startSettingsIntent chooses the launch call by its runtime type.
     */
    internal var activityOrFragment: Any? = null
    internal var cancelListener: DialogInterface.OnCancelListener? = null

    internal constructor(
        activityOrFragment: Any,
        context: Context,
        rationale: String,
        title: String,
        positiveButtonText: String,
        negativeButtonText: String,
        requestCode: Int
    ) {
        this.activityOrFragment = activityOrFragment
        this.context = context
        this.rationale = rationale
        this.title = title
        this.positiveButtonText = positiveButtonText
        this.negativeButtonText = negativeButtonText
        this.requestCode = requestCode
    }

    internal fun startSettingsIntent(settingsIntent: Intent) {
        // Activity is checked first, then the framework Fragment, then the support Fragment; any
        // other type, or null, starts nothing and raises no error.
        if (activityOrFragment is Activity) {
            (activityOrFragment as Activity).startActivityForResult(settingsIntent, requestCode)
        } else if (activityOrFragment is Fragment) {
            (activityOrFragment as Fragment).startActivityForResult(settingsIntent, requestCode)
        } else if (activityOrFragment is android.support.v4.app.Fragment) {
            (activityOrFragment as android.support.v4.app.Fragment).startActivityForResult(settingsIntent, requestCode)
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes, four strings and then the int; a null
     * string becomes empty so these non-null fields stay valid.
     */
    private constructor(inParcel: Parcel) {
        rationale = inParcel.readString() ?: ""
        title = inParcel.readString() ?: ""
        positiveButtonText = inParcel.readString() ?: ""
        negativeButtonText = inParcel.readString() ?: ""
        requestCode = inParcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This write order is the contract with the Parcel constructor, so any reordering or added
     * field must be mirrored there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.rationale)
        dest.writeString(this.title)
        dest.writeString(this.positiveButtonText)
        dest.writeString(this.negativeButtonText)
        dest.writeInt(this.requestCode)
    }

    /**
     * Builder.
     */
    class RationaleDialogBuilder : Parcelable {

        /**
         * These defaults are string resource ids, unlike the nullable String fields below, which
         * hold literal text and are the only text that gets parcelled.
         */
        internal var rationaleAskAgain: Int = R.string.rationale_ask_again
        internal var titleSettingsDialog: Int = R.string.title_settings_dialog
        internal var positiveButton: Int = android.R.string.ok
        internal var negativeButton: Int = android.R.string.cancel
        internal var rationale: String? = null
        internal var title: String? = null
        internal var positiveButtonText: String? = null
        internal var negativeButtonText: String? = null
        internal var requestCode = -1
        internal var activity: Any? = null
        internal var context: Context? = null

        /**
         * The Activity serves as both the launching host and the Context.
         */
        constructor(activity: Activity) {
            this.activity = activity
            this.context = activity
        }

        /**
         * Restores only the texts and request code; activity and context stay null, and the
         * resource-id fields keep their defaults.
         */
        private constructor(inParcel: Parcel) {
            rationale = inParcel.readString()
            title = inParcel.readString()
            positiveButtonText = inParcel.readString()
            negativeButtonText = inParcel.readString()
            requestCode = inParcel.readInt()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(rationale)
            dest.writeString(title)
            dest.writeString(positiveButtonText)
            dest.writeString(negativeButtonText)
            dest.writeInt(requestCode)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<RationaleDialogBuilder> = object : Parcelable.Creator<RationaleDialogBuilder> {
                override fun createFromParcel(inParcel: Parcel): RationaleDialogBuilder {
                    return RationaleDialogBuilder(inParcel)
                }

                override fun newArray(size: Int): Array<RationaleDialogBuilder?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {

        /**
         * Static, so registrations last as long as the class and are shared by all callers; the
         * same factory can be added twice, and each unregister call removes one matching entry.
         */
        private val registeredDialogFactories = mutableListOf<DialogFactory>()

        /**
         * Exposes the same list read-only rather than a copy, so later registrations show up
         * through it.
         */
        internal val dialogFactories: List<DialogFactory>
            get() = registeredDialogFactories

        fun registerDialogFactory(factory: DialogFactory) {
            registeredDialogFactories.add(factory)
        }

        fun unregisterDialogFactory(factory: DialogFactory) {
            registeredDialogFactories.remove(factory)
        }

        /**
         * Opens the vendor's permission screen when one is known and resolvable,
         * otherwise the generic application settings.
         */
        @JvmStatic
        fun openSettings(request: PermissionRequest) {
            val packageName = request.context.packageName
            val packageManager = request.context.packageManager
            // Kotlin's lowercase() ignores the device locale, so the lowercase keys below match
            // whatever case the maker string uses.
            val mfr = Build.MANUFACTURER.lowercase()
            // Branches are tested top to bottom and the first key found as a substring wins, so a
            // short key such as the two-letter one also matches longer maker names that contain
            // it. Each branch builds one intent and keeps it only when isResolvable finds an
            // activity, otherwise yielding null.
            val intent: Intent? = when {
                contains(mfr, "huawei") -> {
                    Intent().apply {
                        putExtra("packageName", packageName)
                        component = ComponentName("com.huawei.systemmanager",
                                "com.huawei.permissionmanager.ui.MainActivity")
                    }.takeIf { isResolvable(packageManager, it) }
                }
                contains(mfr, "meizu") -> {
                    Intent("com.meizu.safe.security.SHOW_APPSEC").apply {
                        addCategory(Intent.CATEGORY_DEFAULT)
                        putExtra("packageName", packageName)
                    }.takeIf { isResolvable(packageManager, it) }
                }
                contains(mfr, "sony") -> {
                    Intent().apply {
                        putExtra("packageName", packageName)
                        component = ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity")
                    }.takeIf { isResolvable(packageManager, it) }
                }
                contains(mfr, "oppo") -> {
                    Intent().apply {
                        putExtra("packageName", packageName)
                        component = ComponentName("com.color.safecenter",
                                "com.color.safecenter.permission.PermissionManagerActivity")
                    }.takeIf { isResolvable(packageManager, it) }
                }
                contains(mfr, "lg") -> {
                    Intent(Intent.ACTION_MAIN).apply {
                        putExtra("packageName", packageName)
                        component = ComponentName("com.android.settings",
                                "com.android.settings.Settings\$AccessLockSummaryActivity")
                    }.takeIf { isResolvable(packageManager, it) }
                }
                contains(mfr, "letv") -> {
                    Intent().apply {
                        putExtra("packageName", packageName)
                        component = ComponentName("com.letv.android.letvsafe",
                                "com.letv.android.letvsafe.PermissionAndApps")
                    }.takeIf { isResolvable(packageManager, it) }
                }
                contains(mfr, "360") -> {
                    Intent(Intent.ACTION_MAIN).apply {
                        putExtra("packageName", packageName)
                        component = ComponentName("com.qihoo360.mobilesafe",
                                "com.qihoo360.mobilesafe.ui.index.AppEnterActivity")
                    }.takeIf { isResolvable(packageManager, it) }
                }
                // Chained elvis operators try three candidates in order: the standard app details
                // screen for this package, then two permission editor activities in the vendor's
                // security app. The first that resolves is used, or null if none does.
                contains(mfr, "xiaomi") -> {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:$packageName")
                    }.takeIf { isResolvable(packageManager, it) }
                            ?: Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                                putExtra("extra_pkgname", packageName)
                                setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                            }.takeIf { isResolvable(packageManager, it) }
                                    ?: Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                                        putExtra("extra_pkgname", packageName)
                                        setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                                    }.takeIf { isResolvable(packageManager, it) }
                }
                // These makers get null just like the else branch, which sends them straight to
                // the generic settings intent.
                contains(mfr, "vivo") -> null
                contains(mfr, "samsung") -> null
                contains(mfr, "zte") -> null
                contains(mfr, "yulong") -> null
                contains(mfr, "lenovo") -> null
                else -> null
            }
            when (intent) {
                // For null, settingsIntent supplies the app details page, or the top-level
                // Settings screen if that page does not resolve.
                null -> request.startSettingsIntent(PermissionIntents.settingsIntent(request.context))
                else -> try {
                    // A resolvable component can still fail to launch, for example with a
                    // SecurityException when it is not exported; any exception here reroutes to
                    // the generic settings intent.
                    request.startSettingsIntent(intent)
                } catch (e: Exception) {
                    request.startSettingsIntent(PermissionIntents.settingsIntent(request.context))
                }
            }
        }

        /**
         * Required by Parcelable; it rebuilds through the private Parcel constructor, so the new
         * instance carries only the texts and the request code.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PermissionRequest> = object : Parcelable.Creator<PermissionRequest> {
            override fun createFromParcel(inParcel: Parcel): PermissionRequest {
                return PermissionRequest(inParcel)
            }

            override fun newArray(size: Int): Array<PermissionRequest?> {
                return arrayOfNulls(size)
            }
        }
    }

}
