/*
 * Adapts a Boolean callback into a no-argument action that reports true.
 */
package com.veltedor.cameraui.core

internal class GrantedCallback(private val callback: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        callback(true)
    }
}
