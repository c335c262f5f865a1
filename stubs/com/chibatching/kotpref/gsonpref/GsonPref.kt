// Stand-in for kotpref's gson-support (not served): Kotpref.gson, and gsonNullablePref, which keeps
// a value as its JSON in the model's SharedPreferences (key: the property name) on the real
// kotpref core.
package com.chibatching.kotpref.gsonpref

import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.KotprefModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private var kotprefGson: Gson? = null

var Kotpref.gson: Gson?
    get() = kotprefGson
    set(value) {
        kotprefGson = value
    }

/** Reads null while nothing is stored; storing null removes the key. */
inline fun <reified T> KotprefModel.gsonNullablePref(): ReadWriteProperty<KotprefModel, T?> =
    GsonNullablePref(object : TypeToken<T>() {}.type, commitAllPropertiesByDefault)

class GsonNullablePref<T>(private val type: Type, private val commit: Boolean) : ReadWriteProperty<KotprefModel, T?> {
    private fun gson(): Gson = Kotpref.gson ?: throw IllegalStateException("Kotpref.gson is not set")

    override fun getValue(thisRef: KotprefModel, property: KProperty<*>): T? {
        val json = thisRef.preferences.getString(property.name, null) ?: return null
        return gson().fromJson<T>(json, type)
    }

    override fun setValue(thisRef: KotprefModel, property: KProperty<*>, value: T?) {
        val editor = thisRef.preferences.edit()
        if (value == null) editor.remove(property.name) else editor.putString(property.name, gson().toJson(value, type))
        if (commit) editor.commit() else editor.apply()
    }
}
