/*
 * Wraps one private SharedPreferences file, opened once per instance, with a single editor reused
 * for every write. Each add* method writes one key and calls apply(), so reads see the change at
 * once while the disk write happens asynchronously. Each get* method returns a default for a
 * missing key: false, "", 0, 0L or 0f.
 */
package com.meltevia.loadcell.Utils

import android.content.Context
import android.content.SharedPreferences

class SharedPreferenceHelper(pref_name: String, private val context: Context?) {
    private var PREFS_NAME: String = ""
    private val settings: SharedPreferences
    private val editor: SharedPreferences.Editor

    init {
        PREFS_NAME = pref_name
        // A null context throws NullPointerException here, so every caller must pass a live
        // context.
        settings = context!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        editor = settings.edit()
    }

    fun addString(key: String, value: String) {
        editor.putString(key, value)
        editor.apply()
    }

    fun addInt(key: String, value: Int) {
        editor.putInt(key, value)
        editor.apply()
    }

    fun addLong(key: String, value: Long) {
        editor.putLong(key, value)
        editor.apply()
    }

    fun addBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun getBoolean(key: String): Boolean {
        return settings.getBoolean(key, false)
    }

    fun getString(key: String): String {
        // Because the default is non-null, a missing key yields "" instead of null.
        return settings.getString(key, "")!!
    }

    fun getInt(key: String): Int {
        return settings.getInt(key, 0)
    }

    fun getLong(key: String): Long {
        return settings.getLong(key, 0)
    }

    /**
     * Removes every key in this preference file, not only keys written through this instance.
     */
    fun clear(context: Context) {
        editor.clear()
        editor.apply()
    }

    fun addFloat(key: String, value: Float?) {
        // A null value throws NullPointerException before anything is written.
        editor.putFloat(key, value!!)
        editor.apply()
    }

    fun getFloat(key: String): Float {
        return settings.getFloat(key, 0f)
    }
}
