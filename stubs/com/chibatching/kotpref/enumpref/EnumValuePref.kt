// Stand-in for kotpref's enum-support (not served): enumValuePref keeps an enum's name in the
// model's SharedPreferences (key: the property name) on the real kotpref core.
package com.chibatching.kotpref.enumpref

import com.chibatching.kotpref.KotprefModel
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Reads the default while nothing (or no longer known name) is stored. */
inline fun <reified T : Enum<T>> KotprefModel.enumValuePref(default: T): ReadWriteProperty<KotprefModel, T> =
    EnumValuePref(T::class.java, default, commitAllPropertiesByDefault)

class EnumValuePref<T : Enum<T>>(
    private val type: Class<T>,
    private val default: T,
    private val commit: Boolean
) : ReadWriteProperty<KotprefModel, T> {
    override fun getValue(thisRef: KotprefModel, property: KProperty<*>): T {
        val name = thisRef.preferences.getString(property.name, null) ?: return default
        // A stored name that matches no constant gives the default here; kotpref's own enum pref
        // throws instead.
        return type.enumConstants.firstOrNull { it.name == name } ?: default
    }

    override fun setValue(thisRef: KotprefModel, property: KProperty<*>, value: T) {
        val editor = thisRef.preferences.edit().putString(property.name, value.name)
        if (commit) editor.commit() else editor.apply()
    }
}
