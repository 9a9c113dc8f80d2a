/*
 * Lets the user pick a storage tree with the system document picker, then reads and shows a
 * settings file from it and writes the edit box's text back as a new SETTINGS.TXT. The chosen tree
 * URI is stored in SingletonUsbOtg, so OTGUtil lookups of "otg:/" and the write handler both
 * resolve against it. The "saf" button has to run first, because the write handler needs the
 * stored root and the `settings` document that the read sets. Text is read and written as
 * windows-1251. The injected UsbBroadcastReceiver is registered at the end of onCreate and
 * unregistered in onDestroy.
 */
package com.example.usbtest

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.documentfile.provider.DocumentFile
import com.example.usbtest.databinding.ActivityMainBinding
import com.example.usbtest.filesystem.FileWrapper
import com.example.usbtest.filesystem.PathMapper
import com.example.usbtest.usb.usb.SingletonUsbOtg
import com.example.usbtest.utils.OTGUtil
import com.garvimex.eclerk_pharma.data.source.usb.UsbServiceImpl
import dagger.hilt.android.AndroidEntryPoint
import java.io.PrintWriter
import java.nio.charset.Charset
import javax.inject.Inject

@SuppressLint("SetTextI18n")
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity1 : Hilt_MainActivity1() {

    /**
     * Assigned in onCreate before any view is touched.
     */
    lateinit var binding: ActivityMainBinding

    @Inject
    lateinit var usbReceiver: UsbBroadcastReceiver

    @Inject
    lateinit var usbServiceImpl: UsbServiceImpl

    /**
     * Filled with the three USB actions in onCreate and used to register usbReceiver.
     */
    var filter = IntentFilter()
    /**
     * The settings document last read or created. The write handler deletes it before creating its
     * replacement, so a read must have set it first.
     */
    lateinit var settings : DocumentFile

    override fun onDestroy() {
        super.onDestroy()
      // Pairs with the registerReceiver call at the end of onCreate.
      unregisterReceiver(usbReceiver)
    }
    /**
     * Shows the names of the entries that PathMapper returns for the remapped "otg:/" path, one
     * per line.
     */
    private fun getFiles() {
        val path = PathMapper.remapPathForApi30OrAbove("otg:/",false)

       val files =  PathMapper.getFilesList(path,true)
        binding.tv.text = buildString {
            files.forEach {
                append(it.name)
                append("\n")
            }
        }

    }



    /**
     * Marks onCreate as needing API 30 (Android 11) or later.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The launcher is registered during onCreate, because the Activity Result API only allows
        // registration before the activity is started.
        val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                val rootUri = it.data?.data
                // Every later "otg:/" lookup resolves against this tree root.
                SingletonUsbOtg.getInstance().usbOtgRoot = rootUri
               println("URI = $rootUri")
                val list = mutableListOf<FileWrapper>()
                // The callback gathers each FileWrapper found under the tree root.
                OTGUtil.getDocumentFiles("otg:/",this){
                    list.add(it)
                }
                // The settings file is the first entry whose name contains "sett"
                list.firstOrNull { it.name?.contains("sett", true) == true }
                    ?.let {
                        // A tree without such an entry leaves the view as it was.
                        val doc = OTGUtil.getDocumentFile(it.path,this,false)
                        settings = doc!!
                       val inputStream = contentResolver.openInputStream(doc.uri)!!
                        val reader = inputStream.reader(Charset.forName("windows-1251"))

                        // readLines reads the whole file and closes the reader, and with it the
                        // input stream.
                        val lines = reader.readLines()
                        val sb = buildString {
                            lines.forEach {
                                append(it)
                                append("\n")
                                println(it)
                            }
                        }

                        // Lets tv scroll when the file has more lines than fit on screen.
                        binding.tv.movementMethod = ScrollingMovementMethod()

                        binding.tv.text = buildString {
                            list.forEach {
                                append("name=${it.name} path = ${it.path} fulluri = ${it.fullUri}")
                                append("\n")
                                append("FILE SIZE = ${settings.length()}")
                            }
                        }
                        // The view ends up showing the settings file's lines, one per line.
                        binding.tv.text = sb
                    }
             }
        }


        // Opens the system picker, whose result arrives in the launcher callback above.
        binding.saf.setOnClickListener {
            launcher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
        }
        binding.write.setOnClickListener {
            // Deleting first frees the name, because createFile may otherwise give the new
            // document a different name.
            settings.delete()
            val openDocumentTree = DocumentFile.fromTreeUri(
                this,
               SingletonUsbOtg.getInstance().usbOtgRoot!!
            )

            // The file is created in the root of the picked tree with MIME type text/plain.
            val openDocument = openDocumentTree!!.createFile("text/plain","SETTINGS.TXT")
            // The new file is the one that the next write replaces.
            settings = openDocument!!
           val stream = contentResolver.openOutputStream(openDocument.uri)!!

            val printWriter = PrintWriter(stream.writer(Charset.forName("windows-1251")))

            // Writes the edit box's whole text with no trailing newline.
            printWriter.print(binding.et.text.toString())
            // Closing the PrintWriter flushes its buffered text into stream, encoded as
            // windows-1251 like every reader of the file.
            printWriter.close()
            stream.flush()
            stream.close()




        }
        // These actions match the ones UsbBroadcastReceiver.onReceive handles.
        filter.apply {
            addAction("usb_permission")
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }

        // From Tiramisu on, RECEIVER_NOT_EXPORTED is passed, so only system broadcasts and this
        // app's own broadcasts reach usbReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(usbReceiver, filter)

    }
   }
