/*
 * Decodes a numeric product code into device capability flags and builds, from those flags, the
 * lists of Setting rows and SettingGroup sections that describe a device's configuration. A caller
 * sets pid, calls parsePid to fill pidMap and the GATEWAY, ECO, DWT_IVIT and MQTT flags, then
 * calls createInterface, which runs one builder and fills groupList and, for gateways,
 * gtElementList. Each builder uses cmdList as a shared scratch buffer: the add helpers append rows
 * to it, and the builder copies it into a new SettingGroup and clears it before the next section.
 * All state is mutable and held in one object, so parsePid must run before createInterface, and
 * each build replaces the previous one rather than merging into it. infoList, wifiStatusList and
 * cloudStatusList are fixed row sets created once in init, and clearStats blanks their values.
 */
package com.example.usbtest.utils

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import com.example.usbtest.model.ActionType
import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingGroup
import com.example.usbtest.model.SettingType

object DeviceUtil {

    /**
     * Device-class flags, all set in parsePid from pidMap and false until it runs. GATEWAY, ECO
     * and DWT_IVIT exclude one another, because each needs a different combination of the
     * DWT_GROUP and ECO bits. All three are false when neither bit is set.
     */
    var GATEWAY = false
    var DWT_IVIT = false
    var ECO = false
    /**
     * True only for a gateway that has Ethernet and has neither BT nor RelCloud; parsePid sets it.
     */
    var MQTT = false
    var cloud: Boolean = false
    /**
     * Raw product code read by parsePid; assign it before calling parsePid, since nothing else
     * here derives the flags from it.
     */
    var pid: Int = 0

    /**
     * Info rows built once in init. parsePid writes the PID value, createInterfaceEco may blank
     * the CO2 value, and clearStats blanks them all.
     */
    val infoList = mutableListOf<Setting>()
    /**
     * Status rows for the Wi-Fi link and the cloud connection. Both lists hold an entry named
     * OFFLINE, so a look-up by name must pick the right list.
     */
    val wifiStatusList = mutableListOf<Setting>()
    val cloudStatusList = mutableListOf<Setting>()

    /**
     * Entry order is the bit order parsePid relies on, so inserting or reordering entries shifts
     * every flag after that point. Every entry also needs a matching key in pidMap.
     */
    enum class VARIANT { RS_485, Ethernet, WiFi, LTE, BT, ARCH, RelCloud, EXT_SENSOR, CO2, Display, ECO, DWT_GROUP }

    /**
     * Blanks the value of every row in the three status lists but keeps the row objects and their
     * order. init runs only once per object, so this is the only reset these lists get.
     */
    fun clearStats(){
        for(i in infoList){
            i.value=""
        }
        for(i in wifiStatusList){
            i.value=""
        }
        for(i in cloudStatusList){
            i.value=""
        }
    }

    /**
     * Capability flags keyed by VARIANT name, all false at first. Every key exists from the start,
     * so the !! look-ups below succeed even before parsePid runs and simply read false.
     */
    val pidMap = mutableMapOf(
        VARIANT.RS_485.name to false,
        VARIANT.Ethernet.name to false,
        VARIANT.WiFi.name to false,
        VARIANT.LTE.name to false,
        VARIANT.BT.name to false,
        VARIANT.ARCH.name to false,
        VARIANT.RelCloud.name to false,
        VARIANT.EXT_SENSOR.name to false,
        VARIANT.CO2.name to false,
        VARIANT.Display.name to false,
        VARIANT.ECO.name to false,
        VARIANT.DWT_GROUP.name to false
    )

    /**
     * Runs once, on first access to the object. It must stay below the list declarations, because
     * Kotlin runs property initializers and init blocks in source order. The clear calls therefore
     * find the lists empty.
     */
    init {
        infoList.clear()
        // parsePid finds this row by the name PID, and createInterfaceEco finds the CO2 row by
        // name, so those names must stay as they are.
        infoList.add(Setting("PID", "PID", SettingType.String))
        infoList.add(Setting("SERIAL", "Серийный номер", SettingType.String))
        infoList.add(Setting("IMEI", "ID мобильного оборудования", SettingType.String))
        infoList.add(Setting("ICCID", "ID SIM", SettingType.String))
        // extDesc holds the unit text for the three reading rows: ppm, % and °C.
        infoList.add(Setting("CO2", "Угл. газ", SettingType.String).also { it.extDesc = "ppm" })
        infoList.add(Setting("RH", "Влажность", SettingType.String).also { it.extDesc = "%" })
        infoList.add(Setting("T", "Tемпература", SettingType.String).also { it.extDesc = "°C" })
        infoList.add(Setting("VER", "Версия прошивки", SettingType.String))

        wifiStatusList.clear()
        wifiStatusList.add(Setting("INIT.OK", "Инициализация прошла успешно", SettingType.String))
        wifiStatusList.add(Setting("INIT.ERR", "Ошибка инициализации", SettingType.String))
        wifiStatusList.add(Setting("CONN.ERR", "Ошибка подключения", SettingType.String))
        wifiStatusList.add(Setting("ONLINE", "В сети", SettingType.String))
        wifiStatusList.add(Setting("SEARCHIN", "Идет поиск", SettingType.String))
        wifiStatusList.add(Setting("OFFLINE", "Не в сети", SettingType.String))

        cloudStatusList.clear()
        cloudStatusList.add(Setting("OFFLINE", "Прибор не в сети", SettingType.String))
        cloudStatusList.add(Setting("CONNECT.ERR", "Ошибка подключения к серверу брокера", SettingType.String))
        cloudStatusList.add(Setting("PUBLIC.ERR", "Ошибка публикации в брокере", SettingType.String))
        cloudStatusList.add(Setting("PUBLIC.OK", "Публикация прошла успешно", SettingType.String))


    }

    fun parsePid() {

        // Integer.toBinaryString drops leading zeros, so the string is left-padded to 16 chars.
        // The bit loop reads from the right end and needs at least 12 chars, one per VARIANT.
        // Example: pid 5 gives 101, padded to 0000000000000101, so RS_485 and WiFi read true and
        // Ethernet false. A pid above 65535, or a negative one, is already 16 chars or longer, so
        // limit is zero or negative and no zeros are added; the low 12 bits are still read the
        // same way.
        var p = Integer.toBinaryString(pid)
        val limit = 16 - p.length
        var limitStr = ""
        for (i in 0 until limit) {
            limitStr += "0"
        }
        p = limitStr + p
        println("pid = $p")
        // Bit n of the PID, counted from the lowest, is the flag of the n-th VARIANT
        VARIANT.entries.forEachIndexed { index, variant ->
            pidMap[variant.name] = p[p.length - index - 1].toString() == "1"
            println("${variant.name}=${pidMap[variant.name]}")
        }

        // Copies the decimal pid into the PID info row; if no such row exists, ?.let skips the
        // write.
        infoList.find { it.name == "PID" }?.let { it.value = pid.toString() }

        // Example: pid 2051 sets bits 0, 1 and 11 (RS_485, Ethernet and DWT_GROUP) with ECO clear,
        // so GATEWAY is true. BT and RelCloud are clear, so MQTT is true too, while ECO and
        // DWT_IVIT are false. pid 1024 sets only the ECO bit and gives ECO; pid 3072 sets both
        // bits and gives DWT_IVIT.
        GATEWAY = pidMap[VARIANT.DWT_GROUP.name]!! && !pidMap[VARIANT.ECO.name]!!
        MQTT = GATEWAY && !pidMap[VARIANT.BT.name]!! &&
                pidMap[VARIANT.Ethernet.name]!! &&
                !pidMap[VARIANT.RelCloud.name]!!
        ECO = !pidMap[VARIANT.DWT_GROUP.name]!! &&
                pidMap[VARIANT.ECO.name]!!

        DWT_IVIT = pidMap[VARIANT.DWT_GROUP.name]!! &&
                pidMap[VARIANT.ECO.name]!!
    }

    /**
     * Builds a model string from the flags, so parsePid must have run first. With no class flag
     * set it returns error, as it does for pid 5. The branches are checked in the order GATEWAY,
     * DWT_IVIT, ECO.
     */
    fun getDeviceName(): String {
        val sb = StringBuilder()
        when {
            GATEWAY -> {
                // Suffixes are appended in the fixed order BT, RS_485, Ethernet, RelCloud. pid
                // 2051 yields GW-RS/E, and setting all four of those bits yields GW-Bl-RS/E-1.
                sb.append("GW")
                if (pidMap[VARIANT.BT.name]!!) sb.append("-Bl")
                if (pidMap[VARIANT.RS_485.name]!!) sb.append("-RS")
                if (pidMap[VARIANT.Ethernet.name]!!) sb.append("/E")
                if (pidMap[VARIANT.RelCloud.name]!!) sb.append("-1")
            }
            DWT_IVIT -> {
                // The base name depends on EXT_SENSOR, then a port suffix follows. Ethernet takes
                // precedence over RS-485, and one of the two suffixes is appended even when
                // neither bit is set.
                if (!pidMap[VARIANT.EXT_SENSOR.name]!!) sb.append("IVIT-M.")
                else sb.append("DVT-03.")

                if (pidMap[VARIANT.Ethernet.name]!!) sb.append("-E")
                else sb.append("-RS")
            }
            ECO -> {
                // ECO can only be true with the ECO bit set, so this base name is always written
                // in this branch. The display suffix is always either -11 or -01; the suffixes
                // after it are optional.
                if (pidMap[VARIANT.ECO.name]!!) sb.append("EClerk-Eco-M-RHT")
                if (pidMap[VARIANT.CO2.name]!!) sb.append("C")
                if (pidMap[VARIANT.Display.name]!!) sb.append("-11")
                else sb.append("-01")
                if (pidMap[VARIANT.RS_485.name]!!) sb.append("-RS")
                if (pidMap[VARIANT.WiFi.name]!!) sb.append("-WiFi")
                if (pidMap[VARIANT.LTE.name]!!) sb.append("-LTE")
                if (pidMap[VARIANT.EXT_SENSOR.name]!!) sb.append("-e")

            }
            else -> return "error"

        }
        return sb.toString()
    }

    /**
     * Output of the builders: the ordered setting sections. Each builder clears it first, so it
     * holds only the sections for the last build.
     */
    val groupList = mutableListOf<SettingGroup>()
    /**
     * The 30 per-device polling groups from addGateWayRsElements. Only the gateway builder fills
     * it; the other builders leave it unchanged.
     */
    val gtElementList = mutableListOf<SettingGroup>()
    /**
     * Scratch buffer shared by every add helper. Builders copy it with toMutableList before
     * clearing it, so each SettingGroup keeps its own rows. Passing cmdList itself would make
     * every group share the one list that is emptied right afterwards.
     */
    val cmdList = mutableListOf<Setting>()


    /**
     * Appends the time-server rows to cmdList without clearing it, so they join whatever rows the
     * caller has not yet flushed. The time-zone hour row runs from -12 to 12 with default 7. The
     * sync-period row is added for gateways only and has min 0 but trueMin 5.
     */
    fun addTimeSync() {
        cmdList.add(Setting("NTP_HOST", "Доменное имя сервера времени", SettingType.String).apply {
            // The regex rejects a backslash, a comma or a double quote anywhere in the value. The
            // same pattern recurs on the free-text rows below, with max as the length cap, here
            // 31.
            min = 0f; max = 31f; regex = "[^\\\\,\"]*".toRegex(); default = "pool.ntp.org"
        })
        cmdList.add(Setting("NTP_TZHOUR", "Врем. зона от UTC, часы", SettingType.Integer).apply {
            min = -12f; max = 12f; default = "7"
        })
        cmdList.add(Setting("NTP_TZMIN", "Врем. зона от UTC, минуты", SettingType.Integer).apply {
            min = 0f; max = 59f; default = "0"
        })

        if (GATEWAY) {
            cmdList.add(Setting("NTP_SYNCPERIOD", "Период синхронизации, минуты", SettingType.Integer).apply {
                min = 0f; max = 1440f; default = "60"; trueMin = 5f
            })
        }
    }

    // Settings always go into cmdList, whatever list is passed
    fun addRS485Group(list: MutableList<Setting>) {
        // The address and response-time rows depend on the device class. Non-gateways, and
        // gateways with both BT and RS_485, get SLAVEID from 1 to 247 and ANSTIME from 1 to 10. A
        // gateway with RS_485 but no BT gets only ANSTIME, from 0 to 300 with default and trueMin
        // 50. A gateway without RS_485 gets neither row.
        if (!GATEWAY) {
            cmdList.add(Setting("SLAVEID", "Адрес прибора в сети", SettingType.Integer).apply {
                min = 1f; max = 247f; default = "247"
            })
            cmdList.add(Setting("ANSTIME", "Время ответа на Modbus-запрос, мс*10", SettingType.Integer).apply {
                min = 1f; max = 10f; default = "1"
            })

        }

        if (GATEWAY && pidMap[VARIANT.BT.name]!! && pidMap[VARIANT.RS_485.name]!!) {
            cmdList.add(Setting("SLAVEID", "Адрес прибора в сети", SettingType.Integer).apply {
                min = 1f; max = 247f; default = "247"
            })
            cmdList.add(Setting("ANSTIME", "Время ответа на Modbus-запрос, мс*10", SettingType.Integer).apply {
                min = 1f; max = 10f; default = "1"
            })
        }

        if (GATEWAY && pidMap[VARIANT.BT.name]!! == false && pidMap[VARIANT.RS_485.name]!!) {
            cmdList.add(Setting("ANSTIME", "Время ответа на Modbus-запрос, мс*10", SettingType.Integer).apply {
                min = 0f; max = 300f; default = "50"; trueMin = 50f
            })
        }

        // DWT_IVIT offers seven rates over the range 1 to 7. The other list drops the two lowest
        // rates and raises min from 1 to 3 by the same count, so max and default stay 7 in both.
        if (DWT_IVIT) {
            cmdList.add(Setting("BAUDRATE", "Скорость послед. порта", SettingType.Choice).apply {
                min = 1f; max = 7f; choiceList = arrayListOf("2400", "4800", "9600", "19200", "38400", "57600", "115200"); default = "7"
            })
        } else {
            cmdList.add(Setting("BAUDRATE", "Скорость послед. порта", SettingType.Choice).apply {
                min = 3f; max = 7f; choiceList = arrayListOf("9600", "19200", "38400", "57600", "115200"); default = "7"
            })
        }

        // Each choice range matches its list size: three parity options over 0 to 2 and four
        // stop-bit options over 0 to 3. Both default to the first option.
        cmdList.add(Setting("PARITY", "Бит чётности послед. порта", SettingType.Choice).apply {
            min = 0f; max = 2f; choiceList = arrayListOf("Нет", "Четный", "Нечетный"); default = "0"
        })
        cmdList.add(Setting("STOPBITS", "Стоп-биты послед. порта", SettingType.Choice).apply {
            min = 0f; max = 3f; choiceList = arrayListOf("1.0", "0.5", "2.0", "1.5"); default = "0"
        })




    }


    /**
     * Rebuilds gtElementList as 30 polling groups, numbered 0 to 29, whose rows depend on the
     * RS_485, RelCloud and BT bits. Each group's headSetting is a choice from 0 to 29. A group is
     * added even when no case matches and its row list is empty, for example when BT and RS_485
     * are both clear.
     */
    fun addGateWayRsElements() {
        val instant = mutableListOf<Setting>()

        // Cleared first, so a repeated call replaces the 30 groups instead of appending another
        // 30.
        gtElementList.clear()
        val selectItems = mutableListOf<String>()

        for (st in 0..29) {
            selectItems.add(st.toString())
        }

        repeat(30) { count ->
            instant.clear()
            // Two-digit key suffix: 7 becomes 07 and 12 stays 12, so device 7's address key is
            // ID07.
            val temp = if (count.toString().length == 1) {
                "0" + count.toString()
            } else count.toString()

            // The cases are tested in order. The first two need BT clear and split on RelCloud.
            // The third takes any BT device with RelCloud, whatever RS_485 is. The fourth is
            // reached only by BT with RS_485 and without RelCloud.
            if (pidMap[VARIANT.RS_485.name]!! && !pidMap[VARIANT.RelCloud.name]!! && !pidMap[VARIANT.BT.name]!!) {
                instant.add(Setting("ID$temp", "Сетевой адрес(0-не опраш.)", SettingType.Integer).apply {
                    min = 0f; max = 255f; default = "0"
                })
                instant.add(Setting("S$temp", "Спецификация устройства", SettingType.Choice).apply {
                    min = 0f; max = 2f; choiceList = arrayListOf("0", "1", "2"); default = "0"
                })
            } else if (pidMap[VARIANT.RS_485.name]!! && pidMap[VARIANT.RelCloud.name]!! && !pidMap[VARIANT.BT.name]!!) {
                instant.add(Setting("ID$temp", "Сетевой адрес(0-не опраш.)", SettingType.Integer).apply {
                    min = 0f; max = 255f; default = "0"
                })
                instant.add(Setting("ZONE$temp", "Номер зоны для Relsibcloud", SettingType.Integer).apply {
                    min = 0f; max = 65535f; default = "0"
                })
                instant.add(Setting("DEV$temp", "Тип прибора для Relsibcloud", SettingType.Choice).apply {
                    // Eight device-type choices over the range 17 to 24, default 20.
                    min = 17f; max = 24f; default = "20"
                    choiceList = arrayListOf(
                        "IVIT-M",
                        "DVT-03",
                        "ECo-M-RHT-RS",
                        "E\u0421o-M-RHTC-RS",
                        "PAS-01-T",
                        "PAS-01-I",
                        "PAS-01-mV",
                        "PAS-01-V"
                    )
                })

            } else if (pidMap[VARIANT.BT.name]!! && pidMap[VARIANT.RelCloud.name]!!) {
                // This key is BUTTON in all 30 groups, with no index suffix, unlike the other keys
                // built in this loop.
                instant.add(Setting("BUTTON", "Сканировать QR-CODE", SettingType.Button).apply {
                    action = ActionType.QrMacAddress
                })
                instant.add(
                    Setting("MAC$temp", "Mac-адрес устр-ва(0-не опр)", SettingType.String).apply {
                        min = 0f
                        max = 12f
                        // Twelve zeros, matching max 12, the length of a MAC address written as
                        // hex digits without separators.
                        default = "000000000000"
                        width = 120.dp
                    })
                instant.add(
                    Setting("NAME$temp", "Наименование прибора", SettingType.String).apply {
                        min = 0f
                        max = 21f
                        default = ""
                        width = 120.dp
                    })
                instant.add(
                    Setting("ZONE$temp", "Номер зоны для Relsibcloud", SettingType.Integer).apply {
                        min = 0f
                        max = 65535f
                        default = "0"
                    })
                instant.add(
                    Setting(
                        "SERIAL$temp",
                        "Сер. номер прибора для Relsibcloud",
                        SettingType.Integer
                    ).apply {
                        min = 0f
                        max = 9999999f
                        default = "0"
                    })

            } else if (pidMap[VARIANT.BT.name]!! && pidMap[VARIANT.RS_485.name]!!) {
                instant.add(Setting("BUTTON", "Сканировать QR-CODE", SettingType.Button).apply {
                    action = ActionType.QrMacAddress
                })
                instant.add(
                    Setting("MAC$temp", "Mac-адрес устр-ва(0-не опр)", SettingType.String).apply {
                        min = 0f
                        max = 12f
                        default = "000000000000"
                        width = 120.dp
                    })
                instant.add(
                    Setting("NAME$temp", "Наименование прибора", SettingType.String).apply {
                        min = 0f
                        max = 21f
                        default = ""
                        width = 120.dp
                    })
                instant.add(
                    Setting("SERIAL$temp", "Сер. номер прибора", SettingType.Integer).apply {
                        min = 0f
                        max = 9999999f
                        default = "0"
                    })

            }
            // instant is reused on every pass, so the toMutableList copy is what keeps each
            // group's rows from being wiped by the next clear. selectItems is copied per group for
            // the same reason.
            gtElementList.add(
                SettingGroup(
                    "Опрос устройства",
                    instant.toMutableList()
                ).apply {

                    headSetting = Setting(
                        "GW",
                        "Опрос устройства",
                        SettingType.Choice
                    ).apply {
                        choiceList = selectItems.toMutableList()
                        min = 0f
                        max = 29f
                    }
                })
        }
    }


    /**
     * Appends a header, the SSID and the password (31 chars max, same forbidden characters), then
     * a time header and the time-sync rows. Nothing is flushed here, so the caller decides which
     * group these rows end up in.
     */
    fun addWiFiGroup() {
        cmdList.add(
            Setting(
                "WIFI_CONN",
                "Настройки подключения Wi-Fi",
                SettingType.Header
            )
        )
        cmdList.add(Setting("WIFI_SSID", "Название сети Wi-Fi", SettingType.String).apply {
            min = 0f;
            max = 31f;
            regex = "[^\\\\,\"]*".toRegex();
            default = ""
        })
        cmdList.add(Setting("WIFI_PASSWORD", "Пароль сети Wi-Fi", SettingType.String).apply {
            min = 0f;
            max = 31f; regex = "[^\\\\,\"]*".toRegex();
            default = ""
        })

        cmdList.add(
            Setting(
                "WIFI_TIME",
                "Настройки синх. времени",
                SettingType.Header
            )
        )
        addTimeSync()
    }

    /**
     * Adds IMEI and ICCID as plain string rows with no limits or defaults; they reuse the key
     * names of the infoList rows.
     */
    fun addLTEGroup() {
        cmdList.add(
            Setting(
                "IMEI",
                "ID мобильного оборудования",
                SettingType.String
            )
        )

        cmdList.add(Setting("ICCID", "ID SIM", SettingType.String))
    }

    /**
     * The gateway and non-gateway forms differ in three places. The header row appears only on a
     * non-gateway without LTE, the publish period only on gateways, and MQTT_CONTENT only on
     * non-gateways.
     */
    fun addMqttGroup() {
        if (!GATEWAY && !pidMap[VARIANT.LTE.name]!!) cmdList.add(
            Setting(
                "MQTT",
                "Настройки MQTT-клиента",
                SettingType.Header
            )
        )
        cmdList.add(Setting("MQTT_USER", "Имя пользователя", SettingType.String).apply {
            min = 0f;
            max = 63f;
            regex = "[^\\\\,\"]*".toRegex();
            default = "user"
        })
        cmdList.add(Setting("MQTT_PWD", "Пароль", SettingType.String).apply {
            min = 0f;
            max = 63f;
            regex = "[^\\\\,\"]*".toRegex();
            default = "passwordhere"
        })

        if (GATEWAY) {
            cmdList.add(Setting("MQTT_PUBPERIOD", "Период публикации списка, мин", SettingType.Integer).apply {
                min = 0f; max = 1440f; regex = "[^\\\\,\"]*".toRegex(); default = "0" })
        }

        // Two QoS choices over 0 to 1. Keepalive accepts 5 to 7200 seconds with default 15, and
        // the port accepts 0 to 9999 with default 1883.
        cmdList.add(Setting("MQTT_QOS", "Качество предоставления сервиса", SettingType.Choice).apply {
            min = 0f; max = 1f; choiceList = arrayListOf("0 для QoS=0", "1 для QoS =1"); default = "0" })
        cmdList.add(Setting("MQTT_KEEPALIVE", "Время удерж. соед. сервером, сек", SettingType.Integer).apply {
            min = 5f; max = 7200f; default = "15" })
        cmdList.add(Setting("MQTT_HOST", "IP-адрес брокера", SettingType.String).apply {
            min = 0f; max = 31f; regex = "[^\\\\,\"]*".toRegex(); default = "mqtt.by" })
        cmdList.add(Setting("MQTT_PORT", "Номер порта для подкл. к серверу", SettingType.Integer).apply {
            min = 0f; max = 9999f; default = "1883" })
        cmdList.add(Setting("MQTT_CLIENTID", "Идентификатор клиента", SettingType.String).apply {
            min = 0f; max = 63f; regex = "[^\\\\,\"]*".toRegex(); default = "getway"
        })
        cmdList.add(Setting("MQTT_TOPIC", "Тема для публикации", SettingType.String).apply {
            min = 0f; max = 127f; regex = "[^\\\\,\"]*".toRegex(); default = "/user/data" })
        cmdList.add(Setting("MQTT_ERRORSCRIPT", "Сцен. при ошибке запр.", SettingType.Choice).apply {
            // No min or max is set on these two rows. The error-script choice has two options and
            // defaults to the first.
            choiceList = arrayListOf("сообщ. вместо макроса", "не публиковать"); default = "0" })
        cmdList.add(Setting("MQTT_ADDID", "Добавлять адрес прибора к топику", SettingType.Boolean).apply { default = "0" })

        if (!GATEWAY) {
            cmdList.add(
                Setting(
                    "MQTT_CONTENT",
                    "Содержимое для публикации",
                    SettingType.String
                ).apply {
                    min = 0f; max = 127f; default = ""
                })
        }
    }

    /**
     * Appends the cloud-login rows. The header follows the same rule as the MQTT header
     * (non-gateway, no LTE), then come a QR-scan button and login, password and object-name rows,
     * 63 chars max each. Non-gateways get a zone number from 0 to 65535; gateways get a publish
     * period from 0 to 1440 with trueMin 1 instead.
     */
    fun addGarvimexGroup() {
        if (!GATEWAY && !pidMap[VARIANT.LTE.name]!!) cmdList.add(
            Setting(
                "GARVIMEX",
                "Настройки подкл. к облаку Garvimex",
                SettingType.Header
            )
        )
        cmdList.add(
            Setting(
                "BUTTON",
                "Сканировать QR-CODE",
                SettingType.Button
            ).apply {
                action = ActionType.QrCloud
            })

        cmdList.add(
            Setting(
                "RELSIBCLOUD_LOGIN",
                "Логин",
                SettingType.String
            ).apply {
                min = 0f
                max = 63f
                regex = "[^\\\\,\"]*".toRegex()
                default = "user"
                width = 140.dp
            })
        cmdList.add(
            Setting(
                "RELSIBCLOUD_PWD",
                "Пароль",
                SettingType.String
            ).apply {
                min = 0f
                max = 63f
                regex = "[^\\\\,\"]*".toRegex()
                default = "passwordl"
                width = 140.dp
            })
        cmdList.add(
            Setting(
                "RELSIBCLOUD_DESC",
                "Наименование объекта",
                SettingType.String
            ).apply {
                min = 0f
                max = 63f
                regex = "[^\\\\,\"]*".toRegex()
                default = " "
            })
        if (!GATEWAY) {
            cmdList.add(
                Setting(
                    "RELSIBCLOUD_ZONE",
                    "Номер зоны",
                    SettingType.Integer
                ).apply {
                    min = 0f
                    max = 65535f
                    default = "0"
                })
        } else {
            cmdList.add(
                Setting(
                    "RELSIBCLOUD_PUBPERIOD",
                    "Период публикации, минуты",
                    SettingType.Integer
                ).apply {
                    min = 0f
                    max = 1440f
                    default = "1"
                    trueMin = 1f
                })
        }
    }

    /**
     * The header is added only for WiFi devices, so on the LTE-only path the ping rows follow the
     * LTE rows without a header. PING_IP max 15 is the length of the longest dotted IPv4 address,
     * 255.255.255.255.
     */
    fun addPingGroup() {
        if (pidMap[VARIANT.WiFi.name]!!)
            cmdList.add(
                Setting(
                    "PING",
                    "Настройки ping-запросов",
                    SettingType.Header
                )
            )
        cmdList.add(Setting("PING_IP", "IP-адрес для запросов", SettingType.IP).apply {
            max = 15f;
            default = "8.8.8.8"
        })
        cmdList.add(Setting("PING_NUM", "Количество запросов ", SettingType.Integer).apply {
            min = 1f;
            max = 10f;
            default = "1"
        })
    }

    /**
     * Unlike the other choice rows, this range starts at 2, not 0, and the nine labels 2 through
     * 10 cover it.
     */
    fun addBtTimeout() {
        cmdList.add(
            Setting(
                "BT_SENSTIMEOUT",
                "Таймаут молчания датчик(мин)",
                SettingType.Choice
            ).apply {
                min = 2f
                max = 10f;
                choiceList = arrayListOf("2", "3", "4", "5", "6", "7", "8", "9", "10")
                default = "2"
            })

    }

    // Settings always go into cmdList, whatever list is passed
    fun addEthernetGroup(list: MutableList<Setting>) {
        // DHCP is off by default for DWT_IVIT and on for every other class.
        cmdList.add(Setting("DHCP_MODE", "Режим автополучения настроек", SettingType.Boolean).apply {
            default=if(DWT_IVIT) "0" else "1"
        })

        // The address rows are of type IP with a 15-char cap. The keepalive row has min 0 but
        // trueMin 5.
        cmdList.add(Setting("TCPIP_HOST", "Сетевой IP-адрес", SettingType.IP).apply { max = 15f; default="192.168.0.254" })
        cmdList.add(Setting("TCPIP_NETMASK", "Маска подсети", SettingType.IP).apply { max = 15f; default="255.255.255.0" })
        cmdList.add(Setting("TCPIP_GETWAY", "Адрес шлюза сети", SettingType.IP).apply { max = 15f; default="192.168.0.1" })
        cmdList.add(Setting("TCPIP_DNS", "Адрес DNS-сервера", SettingType.IP).apply { max = 15f; default="192.168.0.1" })
        cmdList.add(Setting("MODBUSTCPIP_KEEPALIVE", "Время удержания соед. сервером", SettingType.Integer).apply {
            min = 0f; max = 7200f; default = "60"; trueMin=5f })
    }

    /**
     * Unlike the other helpers, this one writes to the list it is given. It appends a header and
     * upper and lower ppm thresholds (0 to 10000, defaults 8000 and 1500), each followed by a 0 to
     * 120 minute delay. newElem is reassigned to a fresh Setting before each add, so the four rows
     * are distinct objects.
     */
    fun addCo2Group(list: MutableList<Setting>) {
        list.add(Setting("CO2", "Уровень CO2", SettingType.Header))

        var newElem= Setting("CO2UP", "Верхний порог, ppm", SettingType.Float)
        newElem.min=0f
        newElem.max=10000f
        newElem.default="8000"
        list.add(newElem)

        newElem= Setting("CO2TIMEUP", "Время до вкключения, мин", SettingType.Integer)
        newElem.min=0f
        newElem.max=120f
        newElem.default="0"
        list.add(newElem)

        newElem= Setting("CO2DOWN", "Нижний порог, ppm", SettingType.Float)
        newElem.min=0f
        newElem.max=10000f
        newElem.default="1500"
        list.add(newElem)


        newElem= Setting("CO2TIMEDOWN", "Время до включения, мин", SettingType.Integer)
        newElem.min=0f
        newElem.max=120f
        newElem.default="0"
        list.add(newElem)
    }


    /**
     * Chooses a builder from the class bits and must be called after parsePid. GATEWAY needs ECO
     * clear, so it never holds together with either ECO case, and at most one builder runs. If
     * neither the ECO bit nor the DWT_GROUP bit is set, no builder runs, and groupList, cmdList
     * and gtElementList keep whatever an earlier build left.
     */
    fun createInterface() {
        when {
            pidMap[VARIANT.ECO.name]!! && !pidMap[VARIANT.DWT_GROUP.name]!! ->
                createInterfaceEco()
            pidMap[VARIANT.ECO.name]!! && pidMap[VARIANT.DWT_GROUP.name]!! ->
                createInterfaceDwtIvit()
        }
        if (GATEWAY) createInterfaceGateway()
    }

    /**
     * Section order is serial port, TCP/IP, time sync, cloud or MQTT, BT, and finally an empty
     * polling group. The 30 per-device groups go to gtElementList instead of groupList.
     */
    fun createInterfaceGateway() {
        cmdList.clear()
        groupList.clear()
        // These two header rows are flushed with the first group that gets built. That is the
        // serial-port group when RS_485 is set, else the TCP/IP group, else the BT group. With
        // none of those bits set, they remain in cmdList after return.
        cmdList.add(Setting("SERIAL_NUM", "", SettingType.Header))
        cmdList.add(Setting("MAINFW_VERSION", "", SettingType.Header))

        if (pidMap[VARIANT.RS_485.name]!!) {
            addRS485Group(cmdList)
            groupList.add(
                SettingGroup(
                    "Настройка послед. порта",
                    cmdList.toMutableList()
                )
            ); cmdList.clear()

        }
        // The time sync and the cloud or MQTT groups are built only with Ethernet, and RelCloud
        // picks Garvimex over MQTT. SpecUtil.addSpecifications runs only on the MQTT path.
        if (pidMap[VARIANT.Ethernet.name]!!) {
            addEthernetGroup(cmdList)
            groupList.add(
                SettingGroup(
                    "Настройка TCP/IP",
                    cmdList.toMutableList()
                )
            ); cmdList.clear()

            addTimeSync()
            groupList.add(
                SettingGroup(
                    "Настройка синхронизации времени",
                    cmdList.toMutableList()
                )
            ); cmdList.clear()

            if (pidMap[VARIANT.RelCloud.name]!!) {
                addGarvimexGroup()
                groupList.add(
                    SettingGroup(
                        "Настройка подключения к облаку Relsibcloud",
                        cmdList.toMutableList()
                    )
                ); cmdList.clear()
            } else {
                addMqttGroup()
                groupList.add(
                    SettingGroup(
                        "Настройка MQTT-клиента",
                        cmdList.toMutableList()
                    )
                ); cmdList.clear()
                SpecUtil.addSpecifications()
            }
        }
        if (pidMap[VARIANT.BT.name]!!) {
            addBtTimeout()
            groupList.add(
                SettingGroup(
                    "Настройки BT",
                    cmdList.toMutableList()
                )
            ); cmdList.clear()

        }
        // Fills gtElementList. The group added to groupList right after it carries the same 0 to
        // 29 selector but an empty row list.
        addGateWayRsElements()

        val selectItems = mutableListOf<String>()
        for (st in 0..29) {
            selectItems.add(st.toString())
        }
        groupList.add(
            SettingGroup(
                "Опрос устройства № ------------>",
                mutableListOf()
            ).apply {
                headSetting = Setting(
                    "GW",
                    "Опрос устройства №",
                    SettingType.Choice
                ).apply {
                    choiceList = selectItems.toMutableList()
                    min = 0f
                    max = 29f
                }
            })

    }

    /**
     * Builds at most two groups: serial port and TCP/IP. As in the gateway builder, the two header
     * rows go into the first group built. With neither RS_485 nor Ethernet set, groupList ends up
     * empty and the headers stay in cmdList.
     */
    fun createInterfaceDwtIvit() {
        cmdList.clear()
        groupList.clear()
        cmdList.add(Setting("SERIAL_NUM", "", SettingType.Header))
        cmdList.add(Setting("FW_VERSION", "", SettingType.Header))
        if (pidMap[VARIANT.RS_485.name]!!) {
            addRS485Group(cmdList)
            groupList.add(
                SettingGroup(
                    "Настройка послед. порта",
                    cmdList.toMutableList()
                )
            ); cmdList.clear()
        }

        if (pidMap[VARIANT.Ethernet.name]!!) {
            addEthernetGroup(cmdList)
            groupList.add(
                SettingGroup(
                    "Настройка TCP/IP",
                    cmdList.toMutableList()
                )
            ); cmdList.clear()
        }
    }

    /**
     * Sections are general, network parameters (when RS_485 is set), the network-dependent groups,
     * and finally alarms. WiFi and ping rows are not flushed where they are added; they stay in
     * cmdList until the LTE block or the network block groups them.
     */
    fun createInterfaceEco() {
        cmdList.clear()
        groupList.clear()
        // infoList is filled only once, in init, so the CO2 row is blanked, not removed: a later
        // pid with CO2 in the same process still shows it.
        if (!pidMap[VARIANT.CO2.name]!!) infoList.firstOrNull { it.name == "CO2" }?.value = ""


        cmdList.add(Setting("DEVNAME", "Наимен. объекта", SettingType.String).apply {
            min=0f; max=63f; width = 125.dp; default=""
        })
        cmdList.add(Setting("LOCNAME", "Наимен. зоны контроля", SettingType.String).apply {
            min=0f; max=63f; width = 125.dp; default=""
        })
        cmdList.add(Setting("PERIOD", "Период записи в архив, мин", SettingType.Integer).apply {
            min = 1f; max = 60f; default = "1"
        })

        if (pidMap[VARIANT.EXT_SENSOR.name]!!) {
            cmdList.add(Setting("SENSOR", "Положение сенсора", SettingType.Choice).apply {
                min = 1f; max = 2f; choiceList = arrayListOf("Выносной", "встроенный"); default = "2"
            })
        }

        // The CO2 auto-calibration toggle here and the CO2 alarm thresholds further down both
        // depend on the CO2 bit.
        if (pidMap[VARIANT.CO2.name]!!) {
            cmdList.add(Setting("ASC", "Авто-калибровка по \u0421O2", SettingType.Boolean).apply { default="0" })
        }

        // This general group is added unconditionally, so groupList is never empty after this
        // builder runs.
        groupList.add(
            SettingGroup(
                "Общие настройки",
                cmdList.toMutableList()
            ));
        cmdList.clear()

        if (pidMap[VARIANT.RS_485.name]!!) {
            addRS485Group(cmdList)

            groupList.add(
                SettingGroup(
                    "Настройка сетевых параметров",
                    cmdList.toMutableList()
                ));
            cmdList.clear()
        }

        if (pidMap[VARIANT.WiFi.name]!!) {
            addWiFiGroup()
        }
        if (pidMap[VARIANT.WiFi.name]!!) {
            addPingGroup()
        }
        // When WiFi is also set, the WiFi rows and the first ping rows are still in cmdList here.
        // They go into this ping group along with the LTE rows and the second set of ping rows.
        if (pidMap[VARIANT.LTE.name]!!) {
            addLTEGroup()
            addPingGroup()
            groupList.add(
                SettingGroup(
                    "Настройки ping-запросов",
                    cmdList.toMutableList()
                )
            ); cmdList.clear()

            addTimeSync()
            groupList.add(
                SettingGroup(
                    "Настройка синхронизации времени",
                    cmdList.toMutableList()
                )
            ); cmdList.clear()
        }


        // Example: WiFi without LTE or RelCloud leaves the WiFi, time and ping rows in cmdList,
        // the MQTT rows are appended, and all of them form the Wi-Fi group. Whenever LTE is clear
        // the Wi-Fi title is used, including on Ethernet-only devices, where the group holds only
        // the MQTT or cloud rows. With LTE set, the title depends on RelCloud.
        if (pidMap[VARIANT.WiFi.name]!! || pidMap[VARIANT.Ethernet.name]!! || pidMap[VARIANT.LTE.name]!!) {
            if (pidMap[VARIANT.RelCloud.name]!!) {
                addGarvimexGroup()
            } else {
                addMqttGroup()
            }

            if(!pidMap[VARIANT.LTE.name]!!)
                groupList.add(SettingGroup("Настройка Wi-Fi", cmdList.toMutableList()))
            else
                groupList.add(
                    SettingGroup(
                        when {
                            pidMap[VARIANT.RelCloud.name]!! ->
                                "Настройка подкл. к облаку Garvimex"
                            else -> "Настройки MQTT-клинта"
                        },
                        cmdList.toMutableList()
                    )
                )
            cmdList.clear()
        }


        // Alarm section: a speaker toggle only with Display, then temperature and humidity headers
        // with thresholds and delays, then the CO2 rows when that bit is set. All of them go into
        // one final group.
        if (pidMap[VARIANT.Display.name]!!) {
            cmdList.add(
                Setting(
                    "SPEAKER",
                    "Звуковая сигнализация",
                    SettingType.Boolean
                ).apply {
                    default="1"
                })
        }

        cmdList.add(
            Setting(
                "TEMP",
                "Температура",
                SettingType.Header
            )
        )
        cmdList.add(
            Setting(
                "TUP",
                "Верхний порог, °C",
                SettingType.Float
            ).apply {
                // Temperature thresholds span -40 to 70 °C, with defaults of 24 upper and 18
                // lower. The humidity rows below use 0 to 100 with defaults of 60 and 30.
                min = -40f; max = 70f; default = "24"
            })
        cmdList.add(
            Setting(
                "TTIMEUP",
                "Время до включения, мин",
                SettingType.Integer
            ).apply {
                min = 0f; max = 120f; default = "0"
            })
        cmdList.add(
            Setting(
                "TDOWN",
                "Нижний порог, °C",
                SettingType.Float
            ).apply {
                min = -40f; max = 70f; default = "18"
            })
        cmdList.add(
            Setting(
                "TTIMEDOWN",
                "Время до включения, мин",
                SettingType.Integer
            ).apply {
                min = 0f; max = 120f; default = "0"
            })

        cmdList.add(
            Setting(
                "RH",
                "Отн. влажность",
                SettingType.Header
            )
        )
        cmdList.add(
            Setting(
                "RHUP",
                "Верхний порог, %",
                SettingType.Float
            ).apply {
                min = 0f; max = 100f; default = "60"
            })
        cmdList.add(
            Setting(
                "RHTIMEUP",
                "Время до включения, мин",
                SettingType.Integer
            ).apply {
                min = 0f; max = 120f; default = "0"
            })
        cmdList.add(
            Setting(
                "RHDOWN",
                "Нижний порог, %",
                SettingType.Float
            ).apply {
                min = 0f; max = 100f; default = "30"
            })
        cmdList.add(
            Setting(
                "RHTIMEDOWN",
                "Время до включения, мин",
                SettingType.Integer
            ).apply {
                min = 0f; max = 120f; default = "0"
            })

        if (pidMap[VARIANT.CO2.name]!!) {
            addCo2Group(cmdList)
        }
        // Last section; this builder leaves cmdList empty.
        groupList.add(SettingGroup("Настройка сигнализации", cmdList.toMutableList()));
        cmdList.clear()
    }

    /**
     * Compose snapshot state starting at 0, so composables that read elem.value recompose when it
     * changes.
     */
    var elem: MutableState<Int> = mutableStateOf(0)
    var command: Int = 0
    var commandDesc: String = ""
    var monitor: List<String> = listOf()


}
