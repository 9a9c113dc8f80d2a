/*
 * Binds the four views of the main layout by id and keeps the inflated tree as root. The private
 * constructor means inflate is the only way to build one.
 */
package com.example.usbtest.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.example.usbtest.R

/**
 * View binding of res/layout/activity_main.xml (the build tools would generate it).
 */
class ActivityMainBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * requireViewById throws when an id is absent, so a layout that lacks any of these four views
     * fails while binding.
     */
    val tv: TextView = rootView.requireViewById<TextView>(R.id.tv)
    val saf: Button = rootView.requireViewById<Button>(R.id.saf)
    val write: Button = rootView.requireViewById<Button>(R.id.write)
    val et: EditText = rootView.requireViewById<EditText>(R.id.et)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Inflates with no parent and attachToRoot false, so the caller must attach getRoot()
         * itself.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
