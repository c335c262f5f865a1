// Part of the florent37 runtime-permission stand-in: a headless Fragment that asks the system for
// permissions and hands on the answer, or answers at once when all are already granted.
package com.github.florent37.runtimepermission.kotlin

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

internal class PermissionFragment : Fragment() {
    private var onResult: ((Array<out String>, IntArray) -> Unit)? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        onResult?.invoke(permissions, grantResults)
    }

    companion object {
        private const val REQUEST_CODE = 23

        /** done gets null when every permission is granted. */
        fun ask(activity: FragmentActivity, permissions: List<String>, done: (PermissionException?) -> Unit) {
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) {
                done(null)
                return
            }
            val fragment = PermissionFragment()
            fragment.onResult = { answered, results ->
                // A permission missing from the answer (an interrupted request) counts as refused.
                val refused = missing.filter {
                    results.getOrNull(answered.indexOf(it)) != PackageManager.PERMISSION_GRANTED
                }
                if (refused.isEmpty()) {
                    done(null)
                } else {
                    val (denied, forever) = refused.partition { activity.shouldShowRequestPermissionRationale(it) }
                    done(PermissionException(activity, denied, forever))
                }
            }
            activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNowAllowingStateLoss()
            fragment.requestPermissions(missing.toTypedArray(), REQUEST_CODE)
        }
    }
}
