/*
 * Builds an in-memory description of three device specifications for a settings editor and holds
 * it in gtSpecList. addSpecifications clears the list before rebuilding it, so repeated calls do
 * not duplicate groups. Each specification group has three string fields, a head choice, and five
 * query subgroups. Each query describes one Modbus request by data type, function, address and
 * register count. Setting keys embed the specification index i and the query index q; for example,
 * 1_ADDR3 is the address of query 3 in specification 1.
 */
package com.example.usbtest.utils

import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingGroup
import com.example.usbtest.model.SettingType

object SpecUtil {

    val gtSpecList = mutableListOf<SettingGroup>()

    fun addSpecifications(){
        gtSpecList.clear()
        for (i in 0..2) {
            val specSettings = mutableListOf<Setting>()
            val specGroup = SettingGroup("Спецификация $i", specSettings)

            val devName = Setting("${i}_DEVNAME", "Наименование прибора", SettingType.String)
            devName.max = 23f
            val devMqttTopic =
                Setting("${i}_MQTTTOPIC", "Дополнение темы MQTT публикации", SettingType.String)
            devMqttTopic.max = 63f
            val devMqttContent =
                Setting("${i}_MQTTCONTENT", "Содержимое для MQTT публикации", SettingType.String)
            devMqttContent.max = 127f
            specSettings.add(devName)
            specSettings.add(devMqttTopic)
            specSettings.add(devMqttContent)
            val specChoice =
                Setting("SPEC ${i}", "Спецификация $i", SettingType.Choice)
            specChoice.choiceList = arrayListOf("0", "1", "2")
            // Here max equals the number of choices (3), just as the type list has 10 entries with
            // max 10 and the quantity list has 9 with max 9.
            specChoice.max = 3f
            specGroup.headSetting = specChoice

            for (q in 0..4) {
                val querySettings = mutableListOf<Setting>()
                val queryTypeChoice =
                    Setting("${i}_TYPE${q}", "Тип данных", SettingType.Choice)
                queryTypeChoice.choiceList = arrayListOf(
                    "Нет",
                    "UINT16",
                    "INT16",
                    "INT16D10",
                    "INT16D100",
                    "UINT32",
                    "INT32",
                    "FLOAT32",
                    "BIT",
                    "TIME"
                )
                queryTypeChoice.max = 10f


                val queryFuncSetting =
                    Setting("${i}_FUNC${q}", "Функция Modbus", SettingType.Map)

                // Maps the Modbus function codes 2, 3, 4 and 16 to the index strings 0 to 3.
                queryFuncSetting.choiceMap =
                    mapOf(Pair(2, "0"), Pair(3, "1"), Pair(4, "2"), Pair(16, "3"))
                val queryAddress = Setting("${i}_ADDR${q}", "Адрес", SettingType.Integer)

                val queryQuantSetting =
                    Setting("${i}_QUANTITY${q}", "Кол-во регистров", SettingType.Choice)
                queryQuantSetting.choiceList =
                    arrayListOf("0", "1", "2", "3", "4", "5", "6", "7", "8")
                queryQuantSetting.max = 9f

                querySettings.add(queryTypeChoice)
                querySettings.add(queryFuncSetting)
                querySettings.add(queryAddress)
                querySettings.add(queryQuantSetting)

                val queryGroup = SettingGroup("Запрос ${q}", querySettings)

                // Queries are added in order 0 to 4, so each query's position in queryList matches
                // q.
                specGroup.queryList.add(queryGroup)
            }
            gtSpecList.add(specGroup)
        }
    }
}
