/*
 * Wraps EasyPermissions so a host activity gets settled granted and denied lists for each request.
 * requestPermissions splits the asked permissions into held and pending, reports at once when none
 * are pending, and otherwise asks the system through doRequestPermissions. The system result must
 * be routed into onRequestPermissionsResult, which leads EasyPermissions to call
 * onPermissionsGranted and onPermissionsDenied. These re-check the pending permissions and then
 * either report to the host's PermissionCallbacks or start PermissionSettingsDialogHolderActivity,
 * after which the host must call onRationaleDismissed with the same code. The two lists,
 * showRationale and pendingRequestCode describe one request at a time, and every new request
 * resets them.
 */
package com.syretor.android.framework.ui.permission

import android.app.Activity
import android.content.Context
import com.syretor.android.framework.SyretorApplication
import pub.devrel.easypermissions.EasyPermissions

abstract class PermissionHelper {

    /**
     * Every list passed to these callbacks is a fresh copy, so the host may keep or change it;
     * onRationaleNeeded also gets a builder it may fill before the settings dialog is shown.
     */
    interface PermissionCallbacks {
        fun onRationaleNeeded(perms: MutableList<String>, builder: PermissionRequest.RationaleDialogBuilder)

        fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>)

        fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>)
    }

    abstract fun requestPermissions(requestCode: Int,
                                    rationale: String,
                                    showRationale: Boolean,
                                    vararg permissions: String)

    abstract fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    )

    abstract fun onRationaleDismissed(requestCode: Int)

    /**
     * Holds the request state and the whole flow; subclasses supply only the calls that depend on
     * the host type T.
     */
    private abstract class AbstractPermissionHelper<T : Any>(
            private val host: T,
            private val callbacks: PermissionCallbacks)
        : PermissionHelper(), EasyPermissions.PermissionCallbacks {

        // Set by each request; false skips the settings dialog, so denied permissions are reported
        // straight away.
        private var showRationale: Boolean = true
        internal abstract fun doRequestPermissions(host: T, requestCode: Int, rationale: String, vararg permissions: String)
        internal abstract fun shouldShowRationale(host: T, permissions: ArrayList<String>): Boolean
        internal abstract fun createDialogBuilder(host: T): PermissionRequest.RationaleDialogBuilder
        internal abstract fun getContext(host: T): Context?

        /**
         * List of permissions that user has granted
         */
        private val grantedPermissions = ArrayList<String>()

        /**
         * List of permissions that are not granted yet
         */
        private val pendingPermissions = ArrayList<String>()
        // Falls back to the application context when the host returns none.
        private fun hasPermissions(vararg perms: String): Boolean {
            val context = (
                    getContext(host)
                            ?: SyretorApplication.appContext
                    )
            return EasyPermissions.hasPermissions(context, *perms)
        }

        // The code that onRationaleDismissed answers to; each new request resets it to 0 until a
        // settings dialog is started.
        private var pendingRequestCode = 0
        override fun requestPermissions(requestCode: Int,
                                        rationale: String,
                                        showRationale: Boolean,
                                        vararg permissions: String) {

            this.showRationale = showRationale
            pendingRequestCode = 0
            // Example: asked for CAMERA and LOCATION while CAMERA is already held, granted is
            // [CAMERA] and denied is [LOCATION], so only LOCATION goes to the system.
            val (granted, denied) = permissions.partition { perm ->
                hasPermissions(perm)
            }
            grantedPermissions.apply {
                clear()
                addAll(granted)
            }
            pendingPermissions.apply {
                clear()
                addAll(denied)
            }

            // Nothing to ask for: all are reported as granted, and the list is cleared so it does
            // not carry into the next request.
            if (pendingPermissions.isEmpty()) {
                notifyGranted(requestCode, ArrayList(grantedPermissions))
                grantedPermissions.clear()
                return
            }

            doRequestPermissions(host, requestCode, rationale, *pendingPermissions.toTypedArray())
        }

        override fun onRequestPermissionsResult(
                requestCode: Int,
                permissions: Array<out String>,
                grantResults: IntArray
        ) {
            // EasyPermissions calls onPermissionsGranted on this object if any permission was
            // granted, then onPermissionsDenied if any was denied.
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        }

        override fun onPermissionsDenied(requestCode: Int, list: MutableList<String>) {
            // Settles the request from a fresh check of every pending permission, not from the
            // list EasyPermissions passes in.
            val (granted, denied) = pendingPermissions.partition { perm ->
                hasPermissions(perm)
            }

            // Appends to the permissions that were already held when the request started.
            grantedPermissions.addAll(granted)

            pendingPermissions.apply {
                clear()
                addAll(denied)
            }

            // Every pending permission turned out granted, as when this is reached from
            // onPermissionsGranted.
            if (pendingPermissions.isEmpty()) {
                notifyGranted(requestCode, ArrayList(grantedPermissions))
                grantedPermissions.clear()
                return
            }

            // The settings dialog is shown only when rationale is on and shouldShowRationale
            // accepts the still-denied permissions; both lists then stay filled for
            // onRationaleDismissed.
            if (showRationale
                    && shouldShowRationale(host, pendingPermissions)) {
                // Remembered so that onRationaleDismissed ignores dismissals belonging to another
                // request.
                pendingRequestCode = requestCode

                // Let the host fill in the rationale dialog.
                val builder = createDialogBuilder(host)
                callbacks.onRationaleNeeded(mutableListOf(*pendingPermissions.toTypedArray()), builder)

                // Fill in defaults for everything the host left empty.
                builder.run {
                    // The code from the system result replaces any code the host set on the
                    // builder.
                    this.requestCode = requestCode

                    if (title.isNullOrEmpty()) {
                        title = context!!.getString(titleSettingsDialog)
                    }
                    if (rationale.isNullOrEmpty()) {
                        rationale = context!!.getString(rationaleAskAgain)
                    }
                    if (positiveButtonText.isNullOrEmpty()) {
                        positiveButtonText = context!!.getString(positiveButton)
                    }
                    if (negativeButtonText.isNullOrEmpty()) {
                        negativeButtonText = context!!.getString(negativeButton)
                    }

                    // A non-positive code is replaced with a fixed default.
                    if (this.requestCode <= 0) {
                        this.requestCode = 16061
                    }
                }

                // Each builder field is force-unwrapped, so activity and context must be non-null
                // here or this throws; the defaults above cover the four text fields.
                PermissionRequest(
                        builder.activity!!,
                        builder.context!!,
                        builder.rationale!!,
                        builder.title!!,
                        builder.positiveButtonText!!,
                        builder.negativeButtonText!!,
                        builder.requestCode
                ).run {
                    // The request travels as an intent extra to
                    // PermissionSettingsDialogHolderActivity, which shows the dialog.
                    PermissionSettingsDialogHolderActivity
                            .getIntent(context, this)
                            .also {
                                startSettingsIntent(it)
                            }
                }

                // Nothing is reported yet; onRationaleDismissed reports the granted and pending
                // lists later.
                return
            }

            // No dialog: the partial grant is reported before the denials, e.g. granted [CAMERA]
            // and then denied [LOCATION].
            if (grantedPermissions.isNotEmpty()) {
                // Report the permissions granted so far
                notifyGranted(requestCode, ArrayList(grantedPermissions))
                grantedPermissions.clear()
            }

            // Send DENIED permissions to host
            notifyDenied(requestCode, ArrayList(pendingPermissions))
            pendingPermissions.clear()
        }

        // Goes on to onPermissionsDenied only when every pending permission is now held, so a full
        // grant is reported once, as granted.
        override fun onPermissionsGranted(requestCode: Int, list: MutableList<String>) {
            // When some remain denied, onPermissionsDenied follows and settles both lists.
            if (pendingPermissions.all { hasPermissions(it) }) {
                onPermissionsDenied(requestCode, list)
            }
        }

        private fun notifyGranted(requestCode: Int, list: MutableList<String>) {
            callbacks.onPermissionsGranted(requestCode, list)
        }

        private fun notifyDenied(requestCode: Int, list: MutableList<String>) {
            callbacks.onPermissionsDenied(requestCode, list)
        }

        // Final step after the settings dialog; the user may have changed permissions meanwhile,
        // so everything is checked again.
        override fun onRationaleDismissed(requestCode: Int) {
            if (pendingRequestCode != requestCode) {
                return
            }

            //Check again.

            if (grantedPermissions.isNotEmpty()) {
                // Earlier grants are merged back so that one partition reports them together with
                // any new ones.
                pendingPermissions.addAll(grantedPermissions)
                grantedPermissions.clear()
            }

            val (granted, denied) = pendingPermissions.partition { perm ->
                hasPermissions(perm)
            }

            // Both lists end empty, so the request is fully settled.
            pendingPermissions.clear()

            if (granted.isNotEmpty()) {
                notifyGranted(requestCode, ArrayList(granted))
            }

            if (denied.isNotEmpty()) {
                notifyDenied(requestCode, ArrayList(denied))
            }
        }
    }

    private class ActivityPermissionHelper(activity: Activity, callback: PermissionCallbacks)
        : AbstractPermissionHelper<Activity>(activity, callback) {

        /**
         * An Activity is itself a Context.
         */
        override fun getContext(host: Activity): Context? {
            return host
        }

        override fun doRequestPermissions(host: Activity, requestCode: Int, rationale: String, vararg permissions: String) {
            EasyPermissions.requestPermissions(host, rationale, requestCode, *permissions)
        }

        /**
         * A dialog is wanted only when at least one pending permission is permanently denied.
         */
        override fun shouldShowRationale(host: Activity, permissions: ArrayList<String>): Boolean {
            return EasyPermissions.somePermissionPermanentlyDenied(host, permissions)
        }

        override fun createDialogBuilder(host: Activity): PermissionRequest.RationaleDialogBuilder {
            return PermissionRequest.RationaleDialogBuilder(host)
        }
    }

    companion object PermissionHelperFactory {

        /**
         * The only way to get a helper, since both concrete classes are private.
         */
        fun create(
                activity: Activity,
                callback: PermissionCallbacks
        ): PermissionHelper = ActivityPermissionHelper(activity, callback)
    }
}
