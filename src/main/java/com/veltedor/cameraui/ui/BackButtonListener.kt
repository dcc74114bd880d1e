package com.veltedor.cameraui.ui

interface BackButtonListener {
    /**
     * Returns true when the event is consumed.
     */
    fun onBackPressed(): Boolean
}
