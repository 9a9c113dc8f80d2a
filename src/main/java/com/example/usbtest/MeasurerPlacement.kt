/*
 * Acts as a placement lambda that passes the placement scope and stored measurables to the
 * Measurer's performLayout, which positions the children.
 */
package com.example.usbtest

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class MeasurerPlacement(private val measurer: Measurer, private val measurables: List<Measurable>) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope): Unit {
        with(measurer) { scope.performLayout(measurables) }
    }
}
