/*
 * Adapts a Boolean callback into a no-argument action that reports false.
 */
package com.veltedor.cameraui.core

internal class DeclinedCallback(private val callback: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        callback(false)
    }
}
