/*
 * Drives a single-screen Android tool that reads a settings file from a USB stick, shows its
 * contents as editable settings, and writes commands back to the stick. On start, and again on
 * every USB permission change, the activity asks the injected USB service for the info file. When
 * a file is found, it builds the settings model in DeviceUtil and FileUtil and shows the main
 * Compose screen; otherwise it shows a help screen. Two QR scanners fill cloud login fields or
 * sensor identity fields in that shared model and then rebuild the screen. Top-bar buttons open
 * info, command and monitor dialogs that read the same shared DeviceUtil state.
 */
package com.example.usbtest

import android.content.Context
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingGroup
import com.example.usbtest.utils.DeviceUtil
import com.example.usbtest.utils.FileUtil
import com.example.usbtest.utils.SpecUtil
import com.github.mjdev.libaums.fs.FileSystemFactory
import com.garvimex.eclerk_pharma.data.source.usb.UsbServiceImpl
import dagger.hilt.android.AndroidEntryPoint
import io.github.g00fy2.quickie.QRResult
import io.github.g00fy2.quickie.ScanQRCode
import me.jahnen.libaums.javafs.JavaFsFileSystemCreator
import javax.inject.Inject
import kotlin.math.sqrt

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Treats any screen whose physical diagonal is over 7 inches as a tablet. For example,
     * 1080x1920 pixels at 440 dpi on both axes gives about 2.45 by 4.36 inches, a diagonal of
     * about 5.0, so the result is false.
     */
    fun isTabletDevice(): Boolean {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        /* Diagonal size of the screen in inches */
        val heightInches = metrics.heightPixels / metrics.ydpi
        val widthInches = metrics.widthPixels / metrics.xdpi
        return sqrt((widthInches * widthInches + heightInches * heightInches).toDouble()) > 7.0
    }

    /**
     * Injected during super.onCreate, so it is usable only after that call. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    @Inject
    lateinit var usbReceiver: UsbBroadcastReceiver

    /**
     * Finds the stick, reads the info file and writes command files. Every read and write in this
     * activity goes through it.
     */
    @Inject
    lateinit var usbServiceImpl: UsbServiceImpl

    /**
     * Balances the registerReceiver call made in onCreate.
     */
    override fun onDestroy() {
        unregisterReceiver(usbReceiver)
        super.onDestroy()
    }

    /**
     * Launchers have to be registered in onCreate, before the activity starts. Reading one before
     * onCreate has run throws, because they are lateinit.
     */
    lateinit var qrRequestCloud: ActivityResultLauncher<Nothing?>
    lateinit var qrRequestSensor: ActivityResultLauncher<Nothing?>

    /**
     * Filled with the permission, attach and detach actions in onCreate before the receiver is
     * registered.
     */
    var filter = IntentFilter()
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    var handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come first: field injection and the Compose host setup happen in the superclass
        // call.
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait and tablets to landscape. If this changes the current
        // orientation, the activity can be recreated.
        requestedOrientation = if (!isTabletDevice()) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        // Registers the libaums Java filesystem creator before the stick is searched for and read
        // on the next two lines.
        FileSystemFactory.registerFileSystem(JavaFsFileSystemCreator())
        usbServiceImpl.findDevice()
        val infoFile = usbServiceImpl.readFile()
        // A null result, whether from no stick or no readable file, leads to the help screen. The
        // permission observer below can still switch to the main screen later.
        if (infoFile != null) {
            // Builds the interface model before parsing the file into it. The permission observer
            // repeats this same order.
            DeviceUtil.createInterface()
            FileUtil.parseFile(infoFile)
            setContent {
                CreateInterface()
            }
        } else {
            setContent { HelpText() }
        }
        // The custom "usb_permission" action lets the receiver get the app's own permission reply
        // alongside the platform's attach and detach broadcasts.
        filter.addAction("usb_permission")
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // The RECEIVER_NOT_EXPORTED flag exists from API 33. It keeps other apps from delivering
        // these actions to the receiver. Older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else registerReceiver(usbReceiver, filter)
        // Rebuilds the screen on every permission change. A grant whose stick has no readable info
        // file shows the help screen, as a refusal does.
        usbReceiver.isGranted.observe(this) {
            val grantedFile = if (it) usbServiceImpl.readFile() else null
            if (grantedFile != null) {
                DeviceUtil.createInterface()
                FileUtil.parseFile(grantedFile)
                setContent { CreateInterface() }
            } else {
                setContent {
                    HelpText()
                }
            }
        }
        // Expects a colon-separated payload with exactly four parts, the first containing
        // "relsibcloud". Part 2 becomes the login and part 3 the password. Any other successful
        // scan is ignored silently, with no toast.
        qrRequestCloud = registerForActivityResult(
            ScanQRCode()
        ) { result ->
            when (result) {
                is QRResult.QRSuccess -> {
                    val qrCodeData = result.content.rawValue?.split(":")!!
                    if (qrCodeData.size == 4 && qrCodeData[0].contains("relsibcloud")) {
                        // Searches the settings of every group. If no setting has the name,
                        // firstOrNull returns null and nothing is assigned.
                        DeviceUtil.groupList.flatMap { it.list }
                            .firstOrNull { it.name == "RELSIBCLOUD_LOGIN" }?.value =
                            qrCodeData[2]
                        DeviceUtil.groupList.flatMap { it.list }
                            .firstOrNull { it.name == "RELSIBCLOUD_PWD" }?.value =
                            qrCodeData[3]
                        // Rebuilds the main screen so the new values appear in the settings list.
                        setContent { CreateInterface() }
                    }
                }

                is QRResult.QRUserCanceled -> {
                    // The cancel, missing permission and error results only show a short toast.
                    // The model is left unchanged.
                    Toast.makeText(this, "Отмена", Toast.LENGTH_SHORT).show()
                }

                is QRResult.QRMissingPermission -> {
                    Toast.makeText(this, "Не приняты разрешения", Toast.LENGTH_SHORT).show()
                }

                is QRResult.QRError -> {
                    Toast.makeText(this, "Ошибка", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Fills the MAC, serial and name of the element currently selected in DeviceUtil.elem. A
        // payload that fails the checks shows a read-error toast instead.
        qrRequestSensor = registerForActivityResult(
            ScanQRCode()
        ) { result ->
            when (result) {
                is QRResult.QRSuccess -> {
                    // Carriage returns (code 13), tabs (code 9) and every space are stripped
                    // before splitting on line feeds, so the payload must be four lines, e.g.
                    // "GARVIMEX\nNAME\nSN\nAA:BB:CC:DD:EE:FF"; spaces inside the name are lost too.
                    var qrCodeData =
                        result.content.rawValue?.replace(" ", "")!!
                            .replace(13.toChar().toString(), "")
                            .replace("  ", "")
                            .replace(9.toChar().toString(), "")
                            .split("\n")
                    println("QR code = $qrCodeData")
                    if (qrCodeData.size == 4 && qrCodeData[0].contains("garvimex", true)
                        && qrCodeData[3].length == 17
                    ) {
                        // Pads the element index to two digits in the setting names. Index 3 gives
                        // "MAC03", "SERIAL03" and "NAME03", while index 12 gives "MAC12".
                        val x = if (DeviceUtil.elem.value < 10) "0" else ""
                        // The 17-character MAC is stored without colons, so "AA:BB:CC:DD:EE:FF"
                        // becomes the 12 characters "AABBCCDDEEFF".
                        DeviceUtil.gtElementList[DeviceUtil.elem.value].list.firstOrNull {
                            it.name == "MAC${x}${DeviceUtil.elem.value}"
                        }?.value = qrCodeData[3].replace(":", "")
                        DeviceUtil.gtElementList[DeviceUtil.elem.value].list.firstOrNull {
                            it.name == "SERIAL${x}${DeviceUtil.elem.value}"
                        }?.value = qrCodeData[2]
                        DeviceUtil.gtElementList[DeviceUtil.elem.value].list.firstOrNull {
                            it.name == "NAME${x}${DeviceUtil.elem.value}"
                        }?.value = qrCodeData[1]
                        println(
                            "MAC = ${
                                DeviceUtil.gtElementList[DeviceUtil.elem.value].list.firstOrNull {
                                    it.name == "MAC${x}${DeviceUtil.elem.value}"
                                }
                            }"
                        )
                        // The model is not observable state, so the screen is recreated to show
                        // the new values.
                        setContent { CreateInterface() }
                    } else
                        Toast.makeText(
                            this,
                            "Ошибка считывания QR кода",
                            Toast.LENGTH_SHORT
                        ).show()
                }

                is QRResult.QRUserCanceled -> {
                    Toast.makeText(this, "Отмена", Toast.LENGTH_SHORT).show()
                }

                is QRResult.QRMissingPermission -> {
                    Toast.makeText(this, "Не приняты разрешения", Toast.LENGTH_SHORT).show()
                }

                is QRResult.QRError -> {
                    Toast.makeText(this, "Ошибка", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Wraps a Material 3 AlertDialog that always has a confirm button. Tapping outside the dialog
     * or pressing back calls onDismissRequest. The body is whatever composable content the caller
     * passes.
     */
    @Composable
    fun AlertDialogExample(
        onDismissRequest: () -> Unit,
        onConfirmation: () -> Unit,
        dialogTitle: String,
        content: @Composable () -> Unit,
        icon: ImageVector,
        withCancel: Boolean,
    ) {
        AlertDialog(
            onDismissRequest = { onDismissRequest() },
            confirmButton = {
                TextButton(onClick = onConfirmation) {
                    Text("Подтвердить")
                }
            },
            dismissButton = {
                // the cancel button is shown only for dialogs that ask for confirmation
                if (withCancel) {
                    TextButton(onClick = onDismissRequest) {
                        Text("Отмена")
                    }
                }
            },
            icon = { Icon(icon, contentDescription = null) },
            title = {
                Text(text = dialogTitle)
            },
            text = content,
        )
    }

    /**
     * Turns a dp value into sp by dividing by the current font scale, so the text keeps its dp
     * size whatever the user's font setting. At font scale 1.5, 48.dpTextUnit gives 32 sp, which
     * is drawn as 48 dp.
     */
    val Int.dpTextUnit: TextUnit
        @Composable
        get() = with(LocalDensity.current) {
            val dp = this@dpTextUnit.dp
            dp.toSp()
        }

    /**
     * Gives the same conversion as the extension property, called by name.
     */
    @Composable
    fun getDpTextUnit(value: Int): TextUnit = value.dpTextUnit

    /**
     * The entries of a group below level 0, without a card of their own.
     */
    @Composable
    fun BuildSubView(list: MutableList<Setting>) {
        // Wraps the bare list in a group with an empty name so that the same SettingGroupCard
        // content renders it, but without the Card that level-0 groups get.
        Column { with(SettingGroupCard(SettingGroup("", list), this@MainActivity)) { Content() } }
    }

    /**
     * Runs code on a worker thread and returns when it has finished.
     */
    fun executeCodeAndWait(code: () -> Unit) = Thread(code).run { start(); join() }

    /**
     * Sends a command to the stick; the answer is whether it was written.
     */
    fun api(command: String): String = usbServiceImpl.writeFile(command).toString()

    /**
     * Uses a platform dialog with no buttons, which the user closes with back or an outside tap.
     */
    fun showInfo(title: String, text: String) {
        android.app.AlertDialog.Builder(this).setTitle(title).setMessage(text).show()
    }

    /**
     * getPreferences stores values in a file private to this activity. apply() writes to disk in
     * the background and does not report failure.
     */
    fun setString(key: String, value: String) =
        getPreferences(MODE_PRIVATE).edit().putString(key, value).apply()

    /**
     * Logs at the given priority, with the title as the log tag and the tag put in front of the
     * text.
     */
    fun display(tag: String, title: String, text: String, level: Int, color: Int) {
        Log.println(level, title, "$tag $text")
    }

    companion object {
        /**
         * Log priority value, usable as the level argument of display.
         */
        const val DEBUG = Log.DEBUG
        /**
         * Packed ARGB int taken from the platform Color class.
         */
        const val LIGHT_GRAY = android.graphics.Color.LTGRAY
    }

    /**
     * Full-screen prompt shown when no info file could be read or permission was refused, over a
     * horizontal gradient of the three primary colors.
     */
    @Composable
    fun HelpText() {
        ConstraintLayout(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            colorResource(id = R.color.primary_light),
                            colorResource(id = R.color.primary_mid),
                            colorResource(id = R.color.primary),
                        )
                    )
                )
        ) {
            val (helpTextRef, currentVersionLabelRef) = createRefs()
            // The help text starts 20% down from the top of the screen, and the version label sits
            // below it.
            val topGuideline = createGuidelineFromTop(.2f)
            Text(
                "Программа обновления оборудования. " +
                        "Для выбора файла прошивки подключите накопитель с подходящими файлами прошивки",
                modifier =
                Modifier
                    .padding(end = 8.dp, start = 8.dp)
                    .constrainAs(helpTextRef) {
                        top.linkTo(topGuideline)
                        // Centers the text horizontally; the 8 dp side padding keeps long lines
                        // off the screen edges.
                        centerHorizontallyTo(parent)
                    },
                color = colorResource(id = R.color.text_header),
                fontSize = 48.dpTextUnit,
                textAlign = TextAlign.Center
            )
            Text(
                "USBTEST:\nv. 3.0",
                modifier =
                Modifier
                    .padding(16.dp)
                    .constrainAs(currentVersionLabelRef) {
                        this.centerHorizontallyTo(parent)
                        // The label is chained to the help text, so it moves down when the text
                        // wraps to more lines.
                        this.top.linkTo(helpTextRef.bottom, margin = 15.dp)
                    },
                color = colorResource(id = R.color.text_header),
                fontSize = 20.dpTextUnit,
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * Main screen. Three top-bar buttons set the dialog type (1 info, 2 command, 3 monitor) and
     * open ShowDialog. The settings button toggles openSpec between the group list and the spec
     * list.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun CreateInterface() {
        // Remembered so that the open flag, the dialog type and the list mode survive
        // recomposition when the buttons change them.
        var openAlertDialog = remember { mutableStateOf(false) }
        var dialogType = remember { mutableIntStateOf(0) }
        var openSpec = remember { mutableStateOf(0) }
        // Composed before the Scaffold and reading the same state objects, so setting the open
        // flag from a button shows the chosen dialog on the next recomposition.
        ShowDialog(openAlertDialog, dialogType)
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(getString(R.string.app_name)) },
                    actions = {
                        IconButton(onClick = {
                            dialogType.intValue = 1
                            openAlertDialog.value = true
                        }) {
                            Icon(Icons.Default.Info, contentDescription = null)
                        }
                        IconButton(onClick = {
                            dialogType.intValue = 2
                            openAlertDialog.value = true
                        }) {
                            Icon(ImageVector.vectorResource(R.drawable.ic_cmd), contentDescription = null)
                        }
                        IconButton(onClick = {
                            openSpec.value = if (openSpec.value == 0) 1 else 0
                        }) {
                            Icon(Icons.Default.Settings, contentDescription = null)
                        }
                        IconButton(onClick = {
                            dialogType.intValue = 3
                            openAlertDialog.value = true
                        }) {
                            Icon(Icons.Default.List, contentDescription = null)
                        }
                        IconButton(onClick = { usbServiceImpl.writeFile("") }) {
                            Icon(Icons.Default.Done, contentDescription = null)
                        }
                    },
                )
            },
            content = if (openSpec.value == 0) {
                { paddingValues ->
                    LazyColumn(modifier = Modifier.padding(paddingValues)) {
                        // Only level-0 groups get a card. Deeper groups render flat below the card
                        // of the group before them.
                        items(DeviceUtil.groupList) { group ->
                            if (group.level == 0) {
                                Card(
                                    modifier = Modifier
                                        .padding(8.dp)
                                        .fillMaxWidth(),
                                ) {
                                    with(SettingGroupCard(group, this@MainActivity)) { Content() }
                                }
                            } else {
                                BuildSubView(group.list)
                            }
                        }
                    }
                }
            } else {
                { paddingValues ->
                    LazyColumn(modifier = Modifier.padding(paddingValues)) {
                        // Items are addressed by index, and each one calls the
                        // SettingGroupItemContent object with the item scope and that index.
                        items(SpecUtil.gtSpecList.size) {
                            SettingGroupItemContent(SpecUtil.gtSpecList, this@MainActivity)(this, it)
                        }
                    }
                }
            }
        )
    }

    /**
     * Shows nothing unless open is true, and then chooses the dialog by type. Every button in
     * every dialog sets open back to false, which removes the dialog on the next recomposition.
     */
    @Composable
    fun ShowDialog(open: MutableState<Boolean>, type: MutableIntState) {
        if (open.value) {
            if (type.value == 1) {
                // Gateways blank the "T" entry, so the non-empty filter below leaves it out of the
                // info text.
                if (DeviceUtil.GATEWAY)
                    DeviceUtil.infoList.firstOrNull { it.name == "T" }?.value = ""
                val stringBuilder = StringBuilder()
                stringBuilder.append("Тип: ${DeviceUtil.getDeviceName()}")
                stringBuilder.append("\n")
                // Each remaining entry becomes one line of "description: value unit".
                DeviceUtil.infoList.filter { it.value.isNotEmpty() }.forEach {
                    stringBuilder.append("${it.desc}: ${it.value} ${it.extDesc}")
                    stringBuilder.append("\n")
                }
                // The Wi-Fi and cloud sections appear only when the WiFi flag is set. Wi-Fi lists
                // every status marked "true", while cloud or mqtt shows only the first one, or
                // nothing.
                if (DeviceUtil.pidMap["WiFi"]!!) {
                    stringBuilder.append("------------\nСтатус Wi-Fi:\n")
                    DeviceUtil.wifiStatusList.filter { it.value == "true" }.forEach {
                        stringBuilder.append(it.desc)
                        stringBuilder.append("\n")
                    }
                    stringBuilder.append("------------\n")
                    if (DeviceUtil.cloud) {
                        stringBuilder.append("Статус облака:\n")
                    } else {
                        stringBuilder.append("Статус mqtt:\n")
                    }
                    stringBuilder.append(
                        DeviceUtil.cloudStatusList.firstOrNull { it.value == "true" }?.desc.orEmpty()
                    )
                }
                val info = stringBuilder.toString()
                AlertDialogExample(
                    onDismissRequest = {
                        open.value = false
                    },
                    onConfirmation = {
                        open.value = false
                    },
                    dialogTitle = "Информация о приборе",
                    content = {
                        Text(info)
                    },
                    icon = Icons.Default.Info,
                    withCancel = false
                )
            }
            // Command dialog. Confirming writes a CMD line to the stick, and both buttons reset
            // the chosen command to 0.
            if (type.value == 2) {
                // Cleared on each composition of the dialog, so a description left from an earlier
                // pick cannot trigger the factory-reset mapping below.
                DeviceUtil.commandDesc = ""
                AlertDialogExample(
                    onDismissRequest = {
                        open.value = false
                        // A cancelled choice is not kept: the dialog opens again on the first option.
                        DeviceUtil.command = 0
                    },
                    onConfirmation = {
                        open.value = false
                        try {
                            println("команда ${DeviceUtil.commandDesc}")
                            // Maps factory reset to index 5 in every list. In the short eco list,
                            // that option is index 2, but it becomes 5 and writes "CMD=6", the
                            // same as in the six-option list. Devices that are not eco always send
                            // "CMD=6".
                            if (DeviceUtil.commandDesc.contains("завод", true) || !DeviceUtil.ECO)
                                DeviceUtil.command = 5
                            // The file gets the option index plus one, e.g. index 1 gives "CMD=2";
                            // a write that fails or finds no settings.txt shows "Ошибка".
                            if (!usbServiceImpl.writeFile("CMD=${DeviceUtil.command + 1}")) error("not written")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this@MainActivity, "Ошибка", Toast.LENGTH_SHORT).show()
                        }
                        DeviceUtil.command = 0
                    },
                    dialogTitle = "Выполнить команду",
                    content = {
                        RadioButtonSingleSelection()
                    },
                    icon = ImageVector.vectorResource(R.drawable.ic_cmd),
                    withCancel = true
                )
            }
            // Lists each monitor entry's toString on its own line, in list order.
            if (type.value == 3) {
                val stringBuilder = StringBuilder()
                DeviceUtil.monitor.forEach {
                    stringBuilder.append(it.toString())
                    stringBuilder.append("\n")
                }
                val monitorData = stringBuilder.toString()
                AlertDialogExample(
                    onDismissRequest = {
                        open.value = false
                    },
                    onConfirmation = {
                        open.value = false
                    },
                    dialogTitle = "Данные на момент подключения к шлюзу",
                    content = {
                        Text(monitorData)
                    },
                    icon = Icons.Default.Info,
                    withCancel = false
                )
            }
        }
    }

    /**
     * The option list depends on the ECO and Display flags, and the position of an option in its
     * list is the command index stored on click.
     */
    @Composable
    fun RadioButtonSingleSelection(modifier: Modifier = Modifier) {
        val ecoOptions = if (DeviceUtil.ECO) {
            if (DeviceUtil.pidMap["Display"]!!)
                listOf(
                    "Синхронизировать время",
                    "Удалить архив",
                    "Начать запись ахрива",
                    "Остановить запись",
                    "Сброс статистики",
                    "Сброс на заводские настройки"
                )
            else if (!DeviceUtil.pidMap["Display"]!!)
                listOf(
                    "Синхронизировать время",
                    "Удалить архив",
                    "Сброс на заводские настройки"
                )
            else listOf("Сброс на заводские настройки")
        } else {
            listOf(
                "Сброс на заводские настройки",
            )
        }
        // The first option starts out selected. That matches DeviceUtil.command, which is 0 after
        // every close of the command dialog.
        val (selectedOption, onOptionSelected) = remember { mutableStateOf(ecoOptions[0]) }
        Column(
            modifier
                .selectableGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ecoOptions.forEach { text ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .selectable(
                            selected = (text == selectedOption),
                            onClick = {
                                DeviceUtil.command = ecoOptions.indexOf(text)
                                DeviceUtil.commandDesc = text
                                onOptionSelected(text)
                            },
                            role = Role.RadioButton
                        )
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The click is handled by the selectable row, so the whole 56 dp row acts as
                    // one radio target.
                    RadioButton(
                        selected = (text == selectedOption),
                        onClick = null // selection is handled by the row
                    )
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(start = 16.dp)
                    )
                }
            }
        }
    }
}
