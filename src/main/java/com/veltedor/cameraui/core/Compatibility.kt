/*
 * Checks whether the device runs Android O or Q or a later release.
 */
package com.veltedor.cameraui.core

import android.os.Build

object Compatibility {
    fun hasO() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun hasQ() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
