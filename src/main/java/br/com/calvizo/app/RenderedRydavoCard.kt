/*
 * Bundles one drawn card's views, background drawable, base color and optional lamp view.
 */
package br.com.calvizo.app

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout

data class RenderedRydavoCard(
    val root: LinearLayout,
    val dragHandle: View,
    val background: GradientDrawable,
    val baseColor: Int,
    val activeLamp: View?
)
