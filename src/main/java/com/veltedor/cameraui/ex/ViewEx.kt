/*
 * Visibility, nested scrolling and transition name helpers, plus a click-driven selected toggle;
 * visibility and nested scrolling are set only when they change.
 */
package com.veltedor.cameraui.ex

import android.view.View
import androidx.core.view.ViewCompat

fun View.show(show: Boolean) {
    if (show) visible()
    else gone()
}

fun View.showOrInvisible(show: Boolean) {
    if (show) visible()
    else invisible()
}

private fun View.visibility(visibility: Int) {
    if (this.visibility != visibility) this.visibility = visibility
}

fun View.visible() = visibility(View.VISIBLE)

fun View.invisible() = visibility(View.INVISIBLE)

fun View.gone() = visibility(View.GONE)

internal fun View.setOnCheckedChangeListener(l: (View, Boolean) -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
            // Each click flips isSelected and passes the new state to the listener, so any view
            // can act like a checkbox.
            view.isSelected = !view.isSelected
            l(view, view.isSelected)
        }
    })
}

internal fun View.enableNestedScroll(enable: Boolean) {
    if (ViewCompat.isNestedScrollingEnabled(this) != enable) ViewCompat.setNestedScrollingEnabled(this, enable)
}

/**
 * The getter's !! throws when the view has no transition name.
 */
var View.transitionNameCompat: String
    get() = ViewCompat.getTransitionName(this)!!
    set(value) {
        ViewCompat.setTransitionName(this, value)
    }
