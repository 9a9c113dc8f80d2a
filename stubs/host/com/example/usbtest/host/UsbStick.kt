/*
 * Stand-in for the USB mass-storage stick (a device, which is not rebuilt here). It answers the
 * bulk-only transport that libaums speaks (CBW, data, CSW; TEST UNIT READY, INQUIRY, READ
 * CAPACITY(10), READ(10), WRITE(10)) from a disk image that it builds at run time: an MBR and one
 * partition per sub-folder of the given folder, in name order, with that sub-folder's files. A
 * sub-folder whose name ends in "fat16" becomes a FAT16 partition, any other one FAT32.
 */
package com.example.usbtest.host

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import de.waldheinz.fs.BlockDevice
import de.waldheinz.fs.FsDirectory
import de.waldheinz.fs.fat.FatFileSystem
import de.waldheinz.fs.fat.FatType
import de.waldheinz.fs.fat.SuperFloppyFormatter
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class UsbStick(val folder: File, val productName: String?, val productId: Int) {
    private val image = File.createTempFile("stick", ".img").apply { deleteOnExit() }
    private val disk = RandomAccessFile(image, "rw")
    private val partitions = mutableListOf<LongRange>()

    val device: UsbDevice = UsbDevice.Builder(
        // The device node is the folder that the stick was built from.
        folder.absolutePath, 0x0483, productId, 0, 0, 0, "stick", productName, "1.0",
        arrayOf(UsbConfiguration(1, "mass storage", 0, 50).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "bulk only", 8, 6, 80).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
            }))
        }), "0001", false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "0001"
    })

    init {
        var start = 2048L
        val mbr = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
        folder.listFiles { f -> f.isDirectory }!!.sortedBy { it.name }.forEachIndexed { i, dir ->
            val fat16 = dir.name.endsWith("fat16", true)
            val sectors = if (fat16) 32768L else 69632L
            val part = PartitionDevice(start * 512, sectors * 512)
            val fs = SuperFloppyFormatter.get(part).setFatType(if (fat16) FatType.FAT16 else FatType.FAT32)
                .setVolumeLabel("STICK$i").format()
            copy(dir, fs.root)
            fs.close()
            mbr.position(446 + 16 * i)
            mbr.put(0).put(byteArrayOf(0, 0, 0)).put((if (fat16) 0x0E else 0x0C).toByte()).put(byteArrayOf(0, 0, 0))
            mbr.putInt(start.toInt()).putInt(sectors.toInt())
            partitions.add(start * 512 until (start + sectors) * 512)
            start += sectors
        }
        mbr.put(510, 0x55).put(511, 0xAA.toByte())
        disk.setLength(start * 512)
        disk.seek(0)
        disk.write(mbr.array())
    }

    private fun copy(from: File, to: FsDirectory) {
        for (f in from.listFiles()!!.sortedBy { it.name }) {
            if (f.isDirectory) copy(f, to.addDirectory(f.name).directory)
            else to.addFile(f.name).file.apply { write(0, ByteBuffer.wrap(f.readBytes())); flush() }
        }
    }

    /**
     * The text of a file on a partition as the stick holds it now, or null when it is missing.
     */
    fun read(partition: Int, path: String, charset: String = "windows-1251"): String? {
        val range = partitions[partition]
        val fs = FatFileSystem.read(PartitionDevice(range.first, range.last + 1 - range.first, true), true)
        var dir: FsDirectory = fs.root
        val parts = path.split('/')
        for (p in parts.dropLast(1)) dir = dir.getEntry(p)?.directory ?: return null
        val file = dir.getEntry(parts.last())?.file ?: return null
        val data = ByteBuffer.allocate(file.length.toInt())
        file.read(0, data)
        return String(data.array(), charset(charset))
    }

    /**
     * A partition of the image. With fatCopiesFromFirst, FAT copies read as FAT 0, which is the one
     * that libaums keeps up to date.
     */
    private inner class PartitionDevice(private val offset: Long, private val size: Long,
                                        private val fatCopiesFromFirst: Boolean = false) : BlockDevice {
        // Where FAT 0 starts, one FAT's size and the number of FATs, from the boot sector.
        private val fats by lazy {
            val boot = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
            disk.channel.read(boot, offset)
            val fatSize = (boot.getShort(22).toLong().and(0xFFFF).takeIf { it > 0 } ?: boot.getInt(36).toLong()) * 512
            Triple((boot.getShort(14).toLong() and 0xFFFF) * 512, fatSize, boot.get(16).toLong())
        }

        override fun getSize() = size
        override fun read(devOffset: Long, dest: ByteBuffer) {
            var at = offset + devOffset
            if (fatCopiesFromFirst) {
                val (firstFat, fatSize, count) = fats
                if (devOffset >= firstFat + fatSize && devOffset < firstFat + fatSize * count) at -= fatSize * ((devOffset - firstFat) / fatSize)
            }
            while (dest.hasRemaining()) at += disk.channel.read(dest, at)
        }
        override fun write(devOffset: Long, src: ByteBuffer) {
            var at = offset + devOffset
            while (src.hasRemaining()) at += disk.channel.write(src, at)
        }
        override fun flush() {}
        override fun getSectorSize() = 512
        override fun close() {}
        override fun isClosed() = false
        override fun isReadOnly() = false
    }

    // The device side of the bulk-only transport.
    private var pendingIn: ByteBuffer? = null
    private var writeAt = -1L
    private var writeLeft = 0
    private var tag = 0

    /**
     * An OUT transfer: a command block wrapper, or the data of a WRITE(10).
     */
    fun bulkOut(data: ByteArray, offset: Int, length: Int): Int {
        if (writeLeft > 0) {
            disk.seek(writeAt)
            disk.write(data, offset, length)
            writeAt += length
            writeLeft -= length
            return length
        }
        val cbw = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN)
        check(cbw.getInt(offset) == 0x43425355) { "not a command block wrapper" }
        tag = cbw.getInt(offset + 4)
        val dataLength = cbw.getInt(offset + 8)
        val cb = ByteBuffer.wrap(data, offset + 15, 16).slice().order(ByteOrder.BIG_ENDIAN)
        val lba = cb.getInt(2).toLong() and 0xFFFFFFFFL
        val blocks = cb.getShort(7).toInt() and 0xFFFF
        pendingIn = null
        when (cb.get(0).toInt() and 0xFF) {
            0x12 -> pendingIn = ByteBuffer.allocate(36).apply {
                put(1, 0x80.toByte()).put(2, 2).put(3, 2).put(4, 31)
                position(8); put("STICK   USB STAND-IN    1.0 ".toByteArray().copyOf(28)); rewind()
            }
            0x25 -> pendingIn = ByteBuffer.allocate(8).putInt((disk.length() / 512 - 1).toInt()).putInt(512).apply { rewind() }
            0x28 -> pendingIn = ByteBuffer.allocate(blocks * 512).apply {
                disk.seek(lba * 512); disk.readFully(array())
            }
            0x2A -> { writeAt = lba * 512; writeLeft = blocks * 512 }
            0x00 -> {}
            else -> pendingIn = ByteBuffer.allocate(dataLength)
        }
        return length
    }

    /**
     * An IN transfer: the rest of the data phase, else the command status wrapper (every command passes).
     */
    fun bulkIn(buffer: ByteArray, offset: Int, length: Int): Int {
        val data = pendingIn
        if (data != null && data.hasRemaining()) {
            val n = minOf(length, data.remaining())
            data.get(buffer, offset, n)
            return n
        }
        pendingIn = null
        ByteBuffer.wrap(buffer, offset, 13).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x53425355).putInt(tag).putInt(0).put(0)
        return 13
    }

    companion object {
        /** The stick that is plugged in now, if any. */
        var current: UsbStick? = null

        /**
         * Plugs a stick built from folder in; with attachBroadcast, the system's attach broadcast
         * follows.
         */
        fun plug(context: Context, folder: File, productName: String?, productId: Int,
                 permission: Boolean = false, attachBroadcast: Boolean = false): UsbStick {
            val stick = UsbStick(folder, productName, productId)
            current = stick
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(stick.device, permission)
            if (attachBroadcast) context.sendBroadcast(
                Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick.device))
            return stick
        }

        /**
         * Pulls the stick out, with the system's detach broadcast.
         */
        fun unplug(context: Context) {
            val stick = current ?: return
            current = null
            shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(stick.device)
            context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, stick.device))
        }
    }
}
