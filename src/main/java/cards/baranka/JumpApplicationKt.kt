@file:JvmName("JumpApplicationKt")

package cards.baranka

import android.annotation.SuppressLint
import android.content.Context

import androidx.core.content.edit

import cards.baranka.data.local.UserInfo

// Moves credentials from the old plain preferences into UserInfo
@SuppressLint("HardwareIds")
fun runMigrationIfNeed(context: Context) {
    val sharedPref = context.getSharedPreferences("BarankaPreferences", Context.MODE_PRIVATE)
    // PIN is the marker: only when it exists are the phone and customer id copied and all three
    // keys removed. Otherwise nothing changes.
    sharedPref.getString("PIN", null)?.let {
        UserInfo.pin = it
        sharedPref.getString("PHONE", null)?.let {
            UserInfo.phone = it
        }
        sharedPref.getString("CUSTOMER_ID", null)?.let {
            UserInfo.customerId = it
        }
        // Removing the keys makes later launches skip the migration.
        sharedPref.edit { remove("PHONE"); remove("PIN"); remove("CUSTOMER_ID") }
    }
}
