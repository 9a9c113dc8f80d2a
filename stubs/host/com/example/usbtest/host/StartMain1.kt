/*
 * The start of the older screen (MainActivity1), with the host's part done here: the folder
 * -Dfolder is served as the document tree that the picker answers with; the user taps "saf", picks
 * it, types -Dtext (when given) and taps "write". The screen's texts are printed after each step.
 * Not a test: run it as the README says.
 */
package com.example.usbtest.host

import com.example.usbtest.MainActivity1
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartMain1 {
    @Test
    fun start() {
        val tree = FolderDocumentsProvider.serve(File(System.getProperty("folder", "examples/stick/0")))
        val activity = Robolectric.buildActivity(MainActivity1::class.java).setup().get()
        activity.binding.saf.performClick()
        TreePicker.pick(activity, tree)
        println("---- after saf ----\n" + activity.binding.tv.text)
        System.getProperty("text")?.let {
            activity.binding.et.setText(it.replace("\\n", "\n"))
            activity.binding.write.performClick()
            println("---- after write: ${FolderDocumentsProvider.folder.list()!!.sorted()} ----")
        }
    }
}
