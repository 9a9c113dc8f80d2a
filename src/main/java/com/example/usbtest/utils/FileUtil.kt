/*
 * Loads and saves a settings text file on a USB OTG storage tree reached through the Storage
 * Access Framework. readFile stores the tree root in SingletonUsbOtg and lists the root's files
 * into listfiles. It takes the first file whose name contains "sett" as settings and parses its
 * lines into the shared element lists of DeviceUtil and SpecUtil. writeFile rebuilds the file from
 * groupList plus the old file's other lines, so it needs readFile to have set the root and
 * settings first. findExistUri searches saved tree URIs for one that still exists.
 */
package com.example.usbtest.utils

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.example.usbtest.UsbApp
import com.example.usbtest.filesystem.FileWrapper
import com.example.usbtest.usb.usb.SingletonUsbOtg
import java.io.InputStreamReader
import java.io.PrintWriter
import java.nio.charset.Charset
import kotlin.io.readLines

object FileUtil {
    /**
     * Shared listing of the OTG root; cleared and refilled on each readFile.
     */
    val listfiles = mutableListOf<FileWrapper>()
    /**
     * Reading it before readFile or writeFile has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settings: DocumentFile

    fun readFile(root: Uri) {
        SingletonUsbOtg.getInstance().usbOtgRoot = root
        listfiles.clear()
        OTGUtil.getDocumentFiles("otg:/", UsbApp.context) { listfiles.add(it) }
        // first throws NoSuchElementException when no file name contains "sett"; the check ignores
        // case, so "SETTINGS.TXT" matches.
        listfiles.first { it.name?.contains("sett", ignoreCase = true) == true }.let {
            settings =
                OTGUtil.getDocumentFile(it.path, UsbApp.context, false)!!
            parseFile(settingsLines())
        }
    }

    /** The lines of the settings file, read as windows-1251; readLines closes the reader. */
    private fun settingsLines() = InputStreamReader(
        UsbApp.context.contentResolver.openInputStream(settings.uri)!!,
        Charset.forName("windows-1251")
    ).readLines()

    /**
     * Each line is checked against every element name by substring containment, so one line can
     * set several elements. When several lines match an element, the later line's value stays. The
     * value is everything after the first '='; with no '=' indexOf gives -1 and the whole line is
     * taken.
     */
    fun parseFile(list: List<String>) {
        for (el in list) {
            DeviceUtil.groupList.flatMap { it.list }.forEach {
                if (el.contains(it.name)) {
                    // Example: "APN=internet" gives "internet", and "A=b=c" gives "b=c".
                    val value = el.substring(el.indexOf("=", ignoreCase = true) + 1)
                    println("${it.name} = $value")
                    it.value = value

                }
            }
            // Gateway element values are parsed only when the device is a gateway.
            if (DeviceUtil.GATEWAY)
                DeviceUtil.gtElementList.flatMap { it.list }.forEach {
                    if (el.contains(it.name)) {
                        val value = el.substring(el.indexOf("=", ignoreCase = true) + 1)
                        println("${it.name} = $value")
                        it.value = value
                    }
                }

            // The specification lists are filled only for a gateway with Ethernet and without
            // RelCloud. Both pidMap keys are asserted non-null, so a missing key throws here.
            if (DeviceUtil.GATEWAY &&
                DeviceUtil.pidMap["Ethernet"]!! &&
                !DeviceUtil.pidMap["RelCloud"]!!
            ) {
                SpecUtil.gtSpecList.flatMap { it.list }.forEach {
                    if (el.contains(it.name)) {
                        val value = el.substring(el.indexOf("=", ignoreCase = true) + 1)
                        println("SPEC----------${it.name} = $value")
                        it.value = value
                    }
                }
            }

            if (DeviceUtil.GATEWAY &&
                DeviceUtil.pidMap["Ethernet"]!! &&
                !DeviceUtil.pidMap["RelCloud"]!!
            ) {
                // Same matching, applied to the elements nested in each specification's query
                // lists.
                SpecUtil.gtSpecList.flatMap { it.queryList }.flatMap { it.list }.forEach {
                    if (el.contains(it.name)) {
                        val value = el.substring(el.indexOf("=", ignoreCase = true) + 1)
                        println("\"SPEC----------${it.name} = $value")
                        it.value = value
                    }
                }
            }
        }

        // Serial and version go into infoList and leave the first group. In the other branch IMEI
        // and ICCID leave the second group. Either way writeFile no longer writes them from
        // groupList.
        if (DeviceUtil.GATEWAY || DeviceUtil.DWT_IVIT) {
            val gen = DeviceUtil.groupList.flatMap { it.list }
            val serial = gen.firstOrNull { it.name.contains("SERIAL", ignoreCase = true) }
            val version = gen.firstOrNull { it.name.contains("FW_VERSION", ignoreCase = true) }
            // A missing source element leaves the info entry as an empty string.
            DeviceUtil.infoList.firstOrNull { it.name == "VER" }?.value = version?.value ?: ""
            DeviceUtil.infoList.firstOrNull { it.name == "SERIAL" }?.value =
                serial?.value.orEmpty()
            serial?.let {
                // Removal is from group 0 only; the match itself may come from any group.
                DeviceUtil.groupList[0].list.remove(it)
            }
            version?.let { DeviceUtil.groupList[0].list.remove(it) }
        } else {
            val gen = DeviceUtil.groupList.flatMap { it.list }
            val imei = gen.firstOrNull { it.name.contains("IMEI", ignoreCase = true) }
            val iccid = gen.firstOrNull { it.name.contains("ICCID", ignoreCase = true) }
            DeviceUtil.infoList.firstOrNull { it.name == "IMEI" }?.value = imei?.value.orEmpty()
            DeviceUtil.infoList.firstOrNull { it.name == "ICCID" }?.value = iccid?.value ?: ""
            // Index 1 is touched only when a second group exists.
            if (DeviceUtil.groupList.size > 1) {
                DeviceUtil.groupList[1].list.remove(imei)
                DeviceUtil.groupList[1].list.remove(iccid)
            }
        }
        println("---------------------INFO")
        for (el in DeviceUtil.infoList) {
            println("${el.name} = ${el.value}")
        }
    }


    /**
     * Each groupList element is written as one "name=value" line, in group order.
     */
    fun writeFile() {
        val writeData = StringBuilder()

        val gen = DeviceUtil.groupList.flatMap { it.list }
        gen.forEach {
            writeData.append(it.name + "=" + it.value)
            writeData.append("\n")
        }
        // The old file's lines that groupList does not hold (serial, version, IMEI, ICCID, gateway
        // elements, specifications) are kept after them.
        settingsLines().filter { line -> gen.none { line.startsWith(it.name + "=") } }
            .forEach { writeData.append(it).append("\n") }
        // Logs the full text before writing it.
        println(writeData.toString())

        // The old settings file is deleted first, then SETTINGS.TXT is created at the OTG root
        // with those lines, in windows-1251 like readFile; it is the file the next write replaces.
        settings.delete()
        // Assumes the saved OTG root is still set; DocumentFile and createFile results are
        // asserted non-null.
        val newFile = DocumentFile.fromTreeUri(
            UsbApp.context,
            SingletonUsbOtg.getInstance().usbOtgRoot!!
        )!!
            .createFile("text/plain", "SETTINGS.TXT")!!
        settings = newFile
        // close flushes the writer and closes the underlying output stream.
        PrintWriter(UsbApp.context.contentResolver.openOutputStream(newFile.uri)!!.writer(Charset.forName("windows-1251"))).apply {
            print(writeData.toString())
            close()
        }
    }

    /**
     * Diagnostic only: logs whether the stored root resolves to a tree and whether it exists.
     */
    fun checkUriExists(){
        val file = DocumentFile.fromTreeUri(UsbApp.context,SingletonUsbOtg.getInstance().usbOtgRoot!!)
        println("DIR = ${file != null} ${file?.exists()}")
    }

    /**
     * Returns the first saved URI whose tree still exists, or null when none does or the set is
     * empty.
     */
    fun findExistUri(): Uri? {
        PrefsUtil.getUriSet().forEach {
            val file = DocumentFile.fromTreeUri(UsbApp.context, Uri.parse(it))
            if (file != null && file.exists())
                return Uri.parse(it)
        }
        return null
    }
}
