package com.example.usbtest

import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.example.usbtest.filesystem.OpenMode
import com.example.usbtest.filesystem.PathMapper
import com.example.usbtest.host.FolderDocumentsProvider
import com.example.usbtest.host.TreePicker
import com.example.usbtest.usb.usb.SingletonUsbOtg
import com.example.usbtest.utils.DeviceUtil
import com.example.usbtest.utils.FileUtil
import com.example.usbtest.utils.OTGUtil
import com.example.usbtest.utils.PrefsUtil
import com.privevan.filemanager.filesystem.SafRootHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val folder = Files.createTempDirectory("tree").toFile().apply {
        File(this, "notes.txt").writeText("x")
        File(this, "Settings.txt").writeText("DEVNAME=Склад\nPERIOD=7\n", charset("windows-1251"))
    }
    private val tree = FolderDocumentsProvider.serve(folder)

    @Test
    fun olderScreenShowsThenReplacesTheSettingsFile() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(UsbApp.context.packageName)
        assertEquals(listOf(MainActivity::class.java.name, MainActivity1::class.java.name),
            UsbApp.context.packageManager.queryIntentActivities(launcher, 0).map { it.activityInfo.name }.sorted())
        val controller = Robolectric.buildActivity(MainActivity1::class.java).setup()
        val activity = controller.get()
        activity.binding.saf.performClick()
        TreePicker.pick(activity, FolderDocumentsProvider.serve(Files.createTempDirectory("empty").toFile()))
        assertEquals("", activity.binding.tv.text.toString())
        activity.binding.saf.performClick()
        TreePicker.pick(activity, FolderDocumentsProvider.serve(folder))
        assertEquals("DEVNAME=Склад\nPERIOD=7\n", activity.binding.tv.text.toString())
        activity.binding.write.performClick()
        activity.binding.et.setText("DEVNAME=Цех 5\nPERIOD=9")
        activity.binding.write.performClick()
        assertEquals(listOf("SETTINGS.TXT", "notes.txt"), folder.list()!!.sorted())
        assertEquals("DEVNAME=Цех 5\nPERIOD=9", File(folder, "SETTINGS.TXT").readText(charset("windows-1251")))
        controller.destroy()
    }

    @Test
    fun otgPathsWalkThePickedTree() {
        File(folder, "a/b").mkdirs()
        SingletonUsbOtg.getInstance().usbOtgRoot = tree
        val found = mutableListOf<com.example.usbtest.filesystem.FileWrapper>()
        OTGUtil.getDocumentFiles("otg:/a", UsbApp.context) { found.add(it) }
        assertEquals("otg:/a/b", found.single().path)
        assertEquals(OpenMode.OTG, found.single().mode)
        assertEquals("b", OTGUtil.getDocumentFile("otg:/a/b", UsbApp.context, false)!!.name)
        assertNull(OTGUtil.getDocumentFile("otg:/a/c", UsbApp.context, false))
        assertTrue(OTGUtil.getDocumentFile("otg:/a/c/d", UsbApp.context, true)!!.isDirectory)
    }

    @Test
    fun settingsModelReadsAndWritesThroughTheTree() {
        DeviceUtil.pid = ECO
        DeviceUtil.parsePid()
        DeviceUtil.createInterface()
        PrefsUtil.saveUriToList(Uri.parse("content://${FolderDocumentsProvider.AUTHORITY}/tree/gone"))
        File(folder, "Settings.txt").appendText("IMEI=3566\n")
        PrefsUtil.saveUriToList(tree)
        assertEquals(2, PrefsUtil.getUriSet().size)
        FileUtil.readFile(FileUtil.findExistUri()!!)
        assertEquals("Склад", DeviceUtil.groupList[0].list.first { it.name == "DEVNAME" }.value)
        FileUtil.writeFile()
        FileUtil.writeFile()
        val written = File(folder, "SETTINGS.TXT").readText(charset("windows-1251"))
        assertTrue(written, written.startsWith("DEVNAME=Склад\nLOCNAME=\nPERIOD=7\n") && written.endsWith("\nIMEI=3566\n"))
        assertEquals(listOf("SETTINGS.TXT", "notes.txt"), folder.list()!!.sorted())
    }

    @Test
    fun pathMapperListsFoldersAndRemapsAndroidData() {
        File(folder, ".hidden").writeText("h")
        assertEquals(listOf(".hidden", "Settings.txt", "notes.txt"),
            PathMapper.getFilesList(folder.path, true).map { it.name }.sortedBy { it })
        assertEquals(listOf("Settings.txt", "notes.txt"), PathMapper.getFilesList(folder.path, false).map { it.name }.sortedBy { it })
        assertTrue(PathMapper.getFilesList(File(folder, "none").path, true).isEmpty())
        val data = File(Environment.getExternalStorageDirectory(), "Android/data").path
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.x",
            PathMapper.remapPathForApi30OrAbove("$data/com.x"))
        assertEquals("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata%2Fcom.x",
            PathMapper.remapPathForApi30OrAbove("$data/com.x", true))
        assertEquals("primary", SafRootHolder.volumeLabel)
        assertEquals(data, PathMapper.remapPathForApi30OrAbove(data))
        assertEquals("/sdcard/x", PathMapper.remapPathForApi30OrAbove("/sdcard/x"))
    }
}
