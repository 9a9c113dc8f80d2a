/*
 * Persists an ordered set of URI strings in the app's private SharedPreferences under the key
 * uri_list, and mirrors it in the shared field set. saveUriToList reloads that field before
 * adding, so entries already stored are not lost.
 */
package com.example.usbtest.utils

import android.content.Context
import android.net.Uri
import com.example.usbtest.UsbApp

object PrefsUtil {

    var set = mutableSetOf<String>()

    fun getUriSet(): Set<String> {
        // Copied, because the set returned by SharedPreferences must not be modified in place
        set = LinkedHashSet(
            UsbApp.context.getSharedPreferences(
                UsbApp.context.packageName,
                Context.MODE_PRIVATE
            )
                .getStringSet("uri_list", set)!!
        )
        println("URI SET = $set")
        return set
    }

    fun saveUriToList(uri: Uri) {
        val sp = UsbApp.context.getSharedPreferences(
            UsbApp.context.packageName,
            Context.MODE_PRIVATE
        )
        getUriSet()
        // A duplicate URI leaves the set unchanged, but the set is still written back.
        set.add(uri.toString())
        sp.edit().putStringSet("uri_list", set).apply()
    }

}
