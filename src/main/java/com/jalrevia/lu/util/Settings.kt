/*
 * Stores settings in the default SharedPreferences. Each string is passed through Xor.encrypt with
 * its own key as the second argument, and Xor.decrypt is applied on read. The Int, Boolean and
 * Long overloads convert to and from strings through that String pair. The UID, SID, UIF (JSON)
 * and ISL session values build on those overloads, and logout removes all four keys.
 */
package com.jalrevia.lu.util

import android.content.Context
import android.preference.PreferenceManager
import com.jalrevia.lu.service.UserInfo

fun Context.del(key: String) {
    PreferenceManager.getDefaultSharedPreferences(this).edit().remove(key).apply()
}

fun Context.put(key: String, value: String?): Unit {
    // A null value removes the key instead of storing it, so get returns null afterwards.
    if (value == null)
        del(key)
    else
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(
                key, Xor.encrypt(value, key)
        ).apply()
}

fun Context.get(key: String): String? {
    val p = PreferenceManager.getDefaultSharedPreferences(this)
    return if (p.contains(key)) {
        val s = p.getString(key, "")
        Xor.decrypt(s, key)
    } else null
}

fun Context.put(key: String, value: Int) {
    put(key, value.toString())
}

fun Context.get(key: String, def: Int): Int {
    return get(key)?.toInt() ?: def
}

fun Context.put(key: String, value: Boolean): Unit {
    put(key, value.toString())
}

fun Context.get(key: String, def: Boolean): Boolean {
    return get(key)?.toBoolean() ?: def
}

fun Context.put(key: String, value: Long): Unit {
    put(key, value.toString())
}

fun Context.get(key: String, def: Long): Long {
    return get(key)?.toLong() ?: def
}

var Context.uid: String?
    get() = get("UID")
    set(value) = put("UID", value)

var Context.sid: String?
    get() = get("SID")
    set(value) = put("SID", value)

var Context.uif: UserInfo?
    get() = get("UIF").toObject(UserInfo::class.java)
    set(value) = put("UIF", value.toJson())

val Context.isLoggedIn: Boolean
    get() = get("ISL", false)

fun Context.setLoggedIn() {
    put("ISL", true)
}

fun Context.logout() {
    del("ISL");
    del("UID");
    del("UIF");
    del("SID");
}
