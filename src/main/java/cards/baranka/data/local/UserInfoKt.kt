@file:JvmName("UserInfoKt")

package cards.baranka.data.local

/**
 * Java callers reach this constant as UserInfoKt.PREFERENCES_NAME through the JvmName annotation.
 */
const val PREFERENCES_NAME = "BarankaPreferences"
