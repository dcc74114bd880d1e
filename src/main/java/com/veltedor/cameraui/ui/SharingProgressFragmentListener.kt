/*
 * Callbacks a host implements to receive presses of the share and open buttons.
 */
package com.veltedor.cameraui.ui

interface SharingProgressFragmentListener {
    fun shareButtonPressed()

    fun openButtonPressed()
}
