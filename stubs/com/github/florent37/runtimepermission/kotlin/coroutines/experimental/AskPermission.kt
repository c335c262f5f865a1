// Stand-in for florent37 runtime-permission's coroutine askPermission (not served): suspends until
// the user has answered (or returns at once if all are granted); a refusal throws
// PermissionException. Call it on the main thread.
package com.github.florent37.runtimepermission.kotlin.coroutines.experimental

import androidx.fragment.app.FragmentActivity
import com.github.florent37.runtimepermission.kotlin.PermissionFragment
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Returns Unit here; the library's version returns a PermissionResult.
 */
suspend fun FragmentActivity.askPermission(vararg permissions: String) = askPermission(this, *permissions)

@JvmName("askPermissionFor")
suspend fun askPermission(activity: FragmentActivity, vararg permissions: String) {
    suspendCoroutine<Unit> { continuation ->
        PermissionFragment.ask(activity, permissions.toList()) { refused ->
            if (refused == null) continuation.resume(Unit) else continuation.resumeWithException(refused)
        }
    }
}
