// Stand-in for florent37 runtime-permission's PermissionException (not served): what was refused.
// denied may be asked again (askAgain), foreverDenied the system no longer asks for.
package com.github.florent37.runtimepermission.kotlin

import androidx.fragment.app.FragmentActivity

class PermissionException internal constructor(
    private val activity: FragmentActivity,
    val denied: List<String>,
    val foreverDenied: List<String>
) : Exception("Permissions refused: ${denied + foreverDenied}") {

    fun hasDenied(): Boolean = denied.isNotEmpty()

    /** Asks for the denied permissions once more; the answer reaches no caller. */
    fun askAgain() {
        PermissionFragment.ask(activity, denied) { }
    }
}
