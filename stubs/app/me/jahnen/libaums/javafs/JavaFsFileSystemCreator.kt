/*
 * Stand-in for the libaums "javafs" module (me.jahnen.libaums.javafs), which no registry serves.
 * It is a libaums 0.6.0 FileSystemCreator that hands on to de.waldheinz:fat32-lib, so that the FAT12
 * and FAT16 partitions that libaums' own FAT32 reader declines can be mounted.
 */
package me.jahnen.libaums.javafs

import com.github.mjdev.libaums.driver.BlockDeviceDriver
import com.github.mjdev.libaums.fs.AbstractUsbFile
import com.github.mjdev.libaums.fs.FileSystem
import com.github.mjdev.libaums.fs.FileSystemCreator
import com.github.mjdev.libaums.fs.UsbFile
import com.github.mjdev.libaums.partition.PartitionTableEntry
import de.waldheinz.fs.BlockDevice
import de.waldheinz.fs.FsDirectory
import de.waldheinz.fs.FsDirectoryEntry
import de.waldheinz.fs.fat.FatFileSystem
import java.io.IOException
import java.nio.ByteBuffer

class JavaFsFileSystemCreator : FileSystemCreator {
    /**
     * The partition (or, without an entry, the whole disk) as a fat32-lib file system, or null
     * when it holds no FAT file system.
     */
    override fun read(entry: PartitionTableEntry?, blockDevice: BlockDeviceDriver): FileSystem? {
        val device = PartitionBlockDevice(blockDevice, entry?.totalNumberOfSectors?.times(512L) ?: Long.MAX_VALUE)
        return try {
            JavaFsFileSystem(FatFileSystem.read(device, false))
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}

/**
 * The partition (libaums hands it over with byte offsets from the partition start) as fat32-lib's
 * block device.
 */
private class PartitionBlockDevice(private val driver: BlockDeviceDriver, private val size: Long) : BlockDevice {
    private var closed = false
    override fun getSize() = size
    override fun read(devOffset: Long, dest: ByteBuffer) = driver.read(devOffset, dest)
    override fun write(devOffset: Long, src: ByteBuffer) = driver.write(devOffset, src)
    override fun flush() {}
    override fun getSectorSize() = 512
    override fun close() { closed = true }
    override fun isClosed() = closed
    override fun isReadOnly() = false
}

private class JavaFsFileSystem(val fat: FatFileSystem) : FileSystem {
    override fun getRootDirectory(): UsbFile = JavaFsFile(this, null, fat.root, null)
    override fun getVolumeLabel(): String = fat.volumeLabel ?: ""
    override fun getCapacity() = fat.totalSpace
    override fun getOccupiedSpace() = fat.totalSpace - fat.freeSpace
    override fun getFreeSpace() = fat.freeSpace
    override fun getChunkSize() = 512
    override fun getType() = 0
}

/**
 * A file or folder of the fat32-lib file system; the root folder has no entry.
 */
private class JavaFsFile(
    private val fs: JavaFsFileSystem,
    private val entry: FsDirectoryEntry?,
    private val directory: FsDirectory?,
    private val parentFile: JavaFsFile?
) : AbstractUsbFile() {
    private fun dir() = directory ?: throw IOException("$name is not a directory")
    private fun file() = entry?.takeIf { it.isFile }?.file ?: throw IOException("$name is not a file")

    override fun isDirectory() = directory != null
    override fun getName(): String = entry?.name ?: "/"
    override fun setName(newName: String) { entry?.setName(newName) ?: throw IOException("the root has no name") }
    override fun createdAt() = entry?.created ?: 0L
    override fun lastModified() = entry?.lastModified ?: 0L
    override fun lastAccessed() = entry?.lastAccessed ?: 0L
    override fun getParent(): UsbFile? = parentFile
    override fun list(): Array<String> = listFiles().map { it.name }.toTypedArray()
    override fun listFiles(): Array<UsbFile> = dir().filter { it.name != "." && it.name != ".." }
        .map { child(it) }.toTypedArray()
    override fun getLength() = if (directory != null) 0L else file().length
    override fun setLength(newLength: Long) = file().setLength(newLength)
    override fun read(offset: Long, destination: ByteBuffer) = file().read(offset, destination)
    override fun write(offset: Long, source: ByteBuffer) = file().write(offset, source)
    override fun flush() {
        if (directory == null) file().flush()
        fs.fat.flush()
    }
    override fun close() = flush()
    override fun createDirectory(name: String): UsbFile = child(dir().addDirectory(name)).also { fs.fat.flush() }
    override fun createFile(name: String): UsbFile = child(dir().addFile(name)).also { fs.fat.flush() }
    override fun moveTo(destination: UsbFile) = throw UnsupportedOperationException("moveTo")
    override fun delete() {
        (parentFile ?: throw IOException("the root cannot be deleted")).dir().remove(name)
        fs.fat.flush()
    }
    override fun isRoot() = entry == null

    private fun child(e: FsDirectoryEntry) = JavaFsFile(fs, e, if (e.isDirectory) e.directory else null, this)
}
