/*
 * Finds a USB mass-storage stick through libaums, asks the user for access, then reads its
 * settings and status files and writes its settings file back. findDevice picks the stick and
 * stores it in the device field. readFile and writeFile each reopen that stick through initFresh,
 * work on its partitions and close it again, so findDevice has to run first; until it does they
 * return null and false. Data goes both ways through the shared DeviceUtil and SpecUtil state:
 * readFile fills DeviceUtil's info, status and monitor values, and writeFile builds settings.txt
 * from the groups and specs held there.
 */
package com.garvimex.eclerk_pharma.data.source.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.icu.util.TimeZone
import android.os.Build
import com.example.usbtest.UsbApp
import com.example.usbtest.model.SettingType
import com.example.usbtest.utils.DeviceUtil
import com.example.usbtest.utils.SpecUtil
import com.github.mjdev.libaums.UsbMassStorageDevice
import com.github.mjdev.libaums.fs.UsbFile
import com.github.mjdev.libaums.fs.UsbFileStreamFactory
import java.io.File
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.charset.Charset
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UsbServiceImpl @Inject constructor() : UsbService {
    private val usbManager  = UsbApp.context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Action of the broadcast that carries the answer to the permission request.
     */
    private val actionUsbPermission = "usb_permission"
    /**
     * Null until findDevice picks a stick, and null again after clearDevice; initFresh swaps in a
     * new object for the same USB device, or null when that device is no longer listed.
     */
    private var device: UsbMassStorageDevice? = null

    /**
     * Needs device to be set, because of the !! below, so findDevice calls it only after assigning
     * device. On API 34 and above FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT is added to FLAG_MUTABLE.
     */
    private fun requestUsbPermission() {
        val usbPermissionPI = PendingIntent.getBroadcast(UsbApp.context, 0,
            Intent(actionUsbPermission).apply {
                // Limits delivery of the broadcast to this app's own package.
                `package` = UsbApp.context.packageName
            }
        ,
            if (Build.VERSION.SDK_INT >= 34) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT else PendingIntent.FLAG_MUTABLE
        )
        usbManager.requestPermission(device!!.usbDevice, usbPermissionPI)
    }

    /**
     * libaums appends the partitions again on every init() of the same object, so each read and
     * write starts from a new object for the same stick.
     */
    private fun initFresh() {
        // Devices are matched by their UsbDevice, so the new object stands for the same physical
        // stick as the old one.
        device = UsbMassStorageDevice.getMassStorageDevices(UsbApp.context)
            .firstOrNull { it.usbDevice == device?.usbDevice }
        device?.init()
    }

    /**
     * Lists the node named by the device path through java.io.File; when listFiles returns null
     * the loop prints nothing.
     */
    fun testRead(){
        val usbDevice = device!!.usbDevice
        val deviceName = usbDevice.deviceName
        val files = File(deviceName).listFiles().orEmpty()

        for (i in 0..files.lastIndex){
            val name = files[i].name
            println(name)
        }
    }
    override fun writeFile(text: String): Boolean {
        if (device == null){
            return false
        }
        initFresh()
        // Only partition 0 is searched, and only its root. The file is matched case-insensitively
        // and is rewritten only if it is already there, never created.
        val fs = device!!.partitions[0].fileSystem
        val file: UsbFile? = fs.rootDirectory.listFiles().firstOrNull {
            it.name.equals("settings.txt",true)
        }

        if (file == null){
            // The device is closed on this early return as well as on the successful path.
            device?.close()
            return false
        }

        var request = text

        val settings = StringBuilder()
        if(DeviceUtil.GATEWAY){
            // removeIf changes DeviceUtil.groupList in place, so the removed groups stay gone on
            // later calls too.
            DeviceUtil.groupList.removeIf {
                it.groupName.contains("опрос",true)
            }
        }
        // Each remaining item becomes one "name=value" line. When text contains "cmd=6" in any
        // case, default is written in place of value; an item X with value 5 and default 0 gives
        // "X=0".
        DeviceUtil.groupList.map {
            it.list
        }.flatten().filter {
            it.type != SettingType.Header
        }.filter {
            it.type != SettingType.ReadOnly
        }.filter {
            it.type != SettingType.Button
        }.forEach {
            settings.append("${it.name}=${if(text.contains("cmd=6",true)) it.default else it.value}")
            settings.append("\n")
        }

        if (DeviceUtil.GATEWAY){
            // Gateway elements leave out only headers, so read-only items and buttons are written
            // here.
            DeviceUtil.gtElementList.map {
                it.list
            }.flatten().filter {
                it.type != SettingType.Header
            }.forEach {
                settings.append("${it.name}=${if(text.contains("cmd=6",true)) it.default else it.value}")
                settings.append("\n")
            }
        }

        // The specifications that parseFile reads for an MQTT gateway go back out too.
        if (DeviceUtil.GATEWAY && DeviceUtil.pidMap["Ethernet"]!! && !DeviceUtil.pidMap["RelCloud"]!!) {
            // Each spec gives its own items first, then the items of each of its queries, in that
            // order.
            SpecUtil.gtSpecList.flatMap { it.list + it.queryList.flatMap { query -> query.list } }.forEach {
                settings.append("${it.name}=${if(text.contains("cmd=6",true)) it.default else it.value}")
                settings.append("\n")
            }
        }

        println("TEXT=${text}")

        // Emptying request makes the generated settings block replace the request text below.
        if (text.contains("cmd=6",true)){
            println("text2 =")
            request=""
        }

        // Any other non-empty text is written as it is, and the settings block built above is
        // dropped.
        val content = request.ifEmpty {
            settings
        }


        // DATETIME is epoch seconds plus the zone's raw offset in seconds, which leaves out
        // daylight saving. For example, 1,700,000,000,000 ms with a +3 h offset (10,800,000 ms)
        // gives 1,700,000,000 + 10,800 = 1,700,010,800.
        val contentWithTime = content.toString() + "\n" +
                "DATETIME=${(System.currentTimeMillis()/1000) + (TimeZone.getDefault().rawOffset.toLong()/1000)}"  + "\n"


        val padding = StringBuilder()
        // The 200 extra newlines are added only when both BT and RS_485 are set; !! throws if
        // either key is missing from pidMap.
        if (DeviceUtil.pidMap["BT"]!! && DeviceUtil.pidMap["RS_485"]!!) {
            repeat(200) {
                padding.append("\n")
            }
        }

        val data = contentWithTime + padding
        println("RESULT ______________________ ${data}")

        // The text is encoded as windows-1251 and replaces the content of the existing
        // settings.txt; libaums stores the new length on close.
        val buffer: ByteBuffer = ByteBuffer.wrap(data.toByteArray(Charset.forName("windows-1251")))
        file.length = buffer.limit().toLong()
        file.write(0, buffer)
        file.close()


        // Looked up in partition 0's root after settings.txt is closed.
        val fileStop: UsbFile? = device!!.partitions[0].fileSystem.rootDirectory.listFiles().firstOrNull {
            it.name.equals("autorun.inf",true)
        }

        if (fileStop != null){
            val buffer2: ByteBuffer = ByteBuffer.wrap("STOPDISK".toByteArray(Charset.forName("windows-1251")))
            // Writes the 8 bytes at offset 0 without changing the file's length, so any older
            // bytes after them stay.
            fileStop.write(0, buffer2)
        }

        device?.let {
            it.close()
            return true
        }


        return false
    }

    /**
     * Returns the lines of settings.txt, or null when there is no device, no permission, no
     * partition or no settings.txt. As it runs, it also refreshes the info, Wi-Fi, cloud and
     * monitor state in DeviceUtil.
     */
    override fun readFile(): List<String>? {
        if (device == null) {
            return null
        }

        // Permission is checked before initFresh, which opens the stick.
        if (usbManager.hasPermission(device?.usbDevice)) {
            initFresh()

            if(device!!.partitions.isEmpty()){
                println("NULL PARTITIONS")
                device?.close()
                return null
            }

            val fs = device!!.partitions[0].fileSystem
            println("READ FILE")
            fs.rootDirectory.listFiles()


            var fileSettings: UsbFile? = null
            var fileMonitor: UsbFile? = null

            // Every partition's root is searched, and the last match wins.
            device!!.partitions.forEach {
                it.fileSystem.rootDirectory.listFiles().forEach {
                    println("FILE:${it.name}")
                    if(it.name.equals("settings.txt",true)){
                        fileSettings =it
                    }
                }
            }

            if (device?.partitions?.size!! > 1) {
                // monitor.txt is taken only from the first root entry of partition 1 whose name
                // contains "monitor".
                val monitorDir = device!!.partitions[1].fileSystem.rootDirectory.listFiles().firstOrNull {
                    it.name.contains("monitor", true)
                }
                if (monitorDir != null) {
                    monitorDir.listFiles().forEach {
                        if (it.name.equals("monitor.txt", true)) {
                            fileMonitor = it
                        }
                    }
                }
            }

            // Called before the info, Wi-Fi and cloud values below are set from partition 1.
            DeviceUtil.clearStats()

            if (device?.partitions?.size!! > 1) {
                DeviceUtil.infoList.forEach {
                    val file: UsbFile? = device!!.partitions[1].fileSystem.rootDirectory.listFiles().firstOrNull { usbFile ->
                        usbFile.name.startsWith(it.name, true)
                    }
                    // The value is the file name after the info name and one separator character.
                    // For example, name "FW" with file "FW_1.2" gives "1.2". It is empty when no
                    // file name starts with the info name.
                    it.value = file?.name?.let { name -> name.substring(it.name.length + 1, name.length) } ?: ""
                }
            }

            if (device?.partitions?.size!! > 1) {

                // For each Wi-Fi item, the first root entry whose name contains "link" is searched
                // for an entry that contains the item's name. A hit sets the value to "true"; a
                // miss leaves the value as it was.
                DeviceUtil.wifiStatusList.forEach {
                    val file: UsbFile? = device!!.partitions[1].fileSystem.rootDirectory.listFiles().firstOrNull { usbFile ->
                        usbFile.name.contains("link", true)
                    }

                    file?.listFiles()?.let { list->
                        val statusFile = list.firstOrNull { usbFile ->
                            usbFile.name.contains(it.name, true)
                        }

                        if (statusFile != null){
                            it.value = "true"
                        }
                    }
                }
            }

            if (device?.partitions?.size!! > 1) {

                // Same as the Wi-Fi check, but in the first root entry whose name contains "cloud"
                // or "mqtt".
                DeviceUtil.cloudStatusList.forEach {
                    val file: UsbFile? = device!!.partitions[1].fileSystem.rootDirectory.listFiles().firstOrNull { usbFile ->
                        usbFile.name.contains("cloud", true) || usbFile.name.contains("mqtt", true)
                    }

                    file?.listFiles()?.let { list->
                        val statusFile = list.firstOrNull { usbFile ->
                            usbFile.name.contains(it.name, true)
                        }

                        if (statusFile != null){
                            it.value = "true"
                        }
                    }
                }
            }

            if (device?.partitions?.size!! > 1) {
                var file: UsbFile? = null
                // forEach keeps the last entry whose name contains "cloud".
                device!!.partitions[1].fileSystem.rootDirectory.listFiles().forEach { usbFile ->
                    if(usbFile.name.contains("cloud",true)){
                        file = usbFile
                    }
                }

                file?.let {
                    // Set to true here only; this method never sets it back to false.
                    DeviceUtil.cloud = true

                    val errCode = DeviceUtil.cloudStatusList.firstOrNull {
                        it.name == "connect.err" || it.name == "CONNECT.ERR"
                    }

                    errCode?.desc = "Ошибка подключения"
                }
            }

            DeviceUtil.wifiStatusList.forEach {
                println("${it.name}:${it.value}")
            }
            DeviceUtil.cloudStatusList.forEach {
                println("${it.name}:${it.value}")
            }
            if (device?.partitions?.size!! > 1) {
                // Every root entry whose name parses as an Int overwrites SERIAL, so the last
                // numeric one wins. toInt drops leading zeros, so "00123" is stored as "123".
                device!!.partitions[1].fileSystem.rootDirectory.listFiles().forEach {
                    try {
                        val devSerialParam = DeviceUtil.infoList.firstOrNull { it.name == "SERIAL" }
                        devSerialParam?.value = "${it.name.toInt()}"
                    }catch (e:Exception){
                        // entries whose name is not a number are not the serial
                    }
                }
            }
            DeviceUtil.infoList.forEach {
                println("${it.name}: ${it.value}")
            }
            // Without settings.txt there is nothing to show: null, as for a stick not yet
            // permitted. The stream uses partition 0's file system.
            if (fileSettings == null) {
                device?.close()
                return null
            }
            // The settings lines are decoded as windows-1251, the same charset writeFile uses.
            val reader = InputStreamReader(UsbFileStreamFactory.createBufferedInputStream(fileSettings!!, fs), Charset.forName("windows-1251"))
            val data = reader.readLines()
            if (fileMonitor != null) {
                val readerMonitor =
                    InputStreamReader(UsbFileStreamFactory.createBufferedInputStream(fileMonitor!!, fs), Charset.forName("windows-1251"))
                val dataMonitor = readerMonitor.readLines()
                // Replaced only when monitor.txt was found; otherwise the earlier monitor lines
                // stay.
                DeviceUtil.monitor = dataMonitor
                println(DeviceUtil.monitor)
            }
            device?.close()
            return data
        } else {
            return null
        }
    }

    /**
     * Takes the first stick whose product name contains one of the known fragments, or that has no
     * product name.
     */
    override fun findDevice() {
        val massStorageDevices =
            UsbMassStorageDevice.getMassStorageDevices(UsbApp.context)

        println(massStorageDevices)
        if(massStorageDevices.isNotEmpty()) {
            for (device in massStorageDevices) {
                println("prod name = ${device?.usbDevice?.productName}")
                println("DEV NAME = ${device?.usbDevice?.deviceName} PId=${device?.usbDevice?.productId} vid=${device?.usbDevice?.vendorId}")
                val prName = device?.usbDevice?.productName

                // skip devices whose product name matches none of the known ones
                val unknownProduct = prName != null &&
                        !prName.contains("dwt",true) &&
                        !prName.contains("ivit",true) &&
                        !prName.contains("gw_sets",true) &&
                        !prName.contains("ECO_set",true)


                // unknownProduct is true when a product name exists but matches none of the known
                // ones. A device with a null name is kept.
                if (unknownProduct ){
                    continue
                }

                // Stores the chosen stick, sets DeviceUtil.pid from its product ID, runs parsePid
                // after that, and then asks for permission. The break stops the search after the
                // first stick that is kept.
                this.device = device
                DeviceUtil.pid = this.device?.usbDevice?.productId ?: 0
                DeviceUtil.parsePid()
                this.requestUsbPermission()

                break
            }
        }
    }

    override fun closeDevice() {
        // Closes the stick but keeps the reference, so the next read or write can reopen it
        // through initFresh.
        this.device?.close()
    }

    override fun clearDevice() {
        // Drops the reference without closing it; after this, readFile and writeFile return null
        // and false until findDevice runs again.
        device = null
    }
}
