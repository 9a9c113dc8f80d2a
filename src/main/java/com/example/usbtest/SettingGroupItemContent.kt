/*
 * Builds one lazy-list item by drawing the setting group at the given index inside a white,
 * rounded, elevated card, with GroupCardContent filling the card.
 */
package com.example.usbtest

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.usbtest.model.SettingGroup

class SettingGroupItemContent(private val items: List<SettingGroup>,
                              private val activity: MainActivity): @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since an out-of-range index throws
        // IndexOutOfBoundsException.
        val specification = items[index]
        // Cards span the full width with 15dp side margins and 10dp below, so consecutive items
        // are separated by that bottom gap.
        Card(
            modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp, bottom = 10.dp),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 4.dp),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White,
                contentColor = Color.Black
            )
        ) {
            // The card's content lambda receives a ColumnScope, which GroupCardContent needs as
            // its receiver.
            GroupCardContent(specification, activity)
        }
    }
}
